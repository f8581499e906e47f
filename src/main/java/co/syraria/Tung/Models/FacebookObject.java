/*
 * Holds a name and an image string as public fields.
 */
package co.syraria.Tung.Models;

public class FacebookObject {
    public String name, image;

    public FacebookObject() {

    }
}
