package com.drarilia.model;

/**
 * One error report: a user id, b device model, c url, d error, e error detail, f date, g part
 * count, h progress, i app version, j Android release.
 */
public final class Feedback {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;
    public String f;
    public int g;
    public int h;
    public String i;
    public String j;

    @Override
    public final String toString() {
        return "{" + a + ", " + b + ", " + c + ", " + d + ", " + e + ", " + f + ", " + g + ", " + h + ", " + i + ", " + j + "}";
    }
}
