package beldetia.standardizer;

public class Changes {
}
