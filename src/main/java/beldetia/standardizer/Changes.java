package beldetia.standardizer;

/**
 * What an action changed in a structure. The actions of this library change the structure in
 * place and report nothing (null).
 */
public class Changes {
}
