/*
 * Holds the name and contacts-provider id of one contact.
 */
package welletro.simplesln.model;

public class ContactInfo {

    public String name;
    public long id;

}
