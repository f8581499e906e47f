/*
 * Declares a class with only an empty public constructor.
 */
package co.syraria.Tung.Helpers;

public class StringXORer {

    public StringXORer() {
    }
}
