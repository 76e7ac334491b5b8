package com.melvovio.app.utils;

import java.text.Normalizer;

/** Strips accents so that searches and index letters match "é" with "e". */
public class StringNormalizer {

    public static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
