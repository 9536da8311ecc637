package com.beldetia.search;

public enum AromatizationMethod {
    GENERAL
}
