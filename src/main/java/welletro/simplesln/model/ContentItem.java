/*
 * One search result, either an app or a contact, told apart by type. Its id is the row id in the
 * contents table.
 */
package welletro.simplesln.model;

public class ContentItem {
    public AppInfo app = null;
    public ContactInfo contact = null;
    /**
     * New items default to an installed app until type is changed.
     */
    public int type = ITEM_APP_TYPE;
    public int subtype = ITEM_APP_INSTALLED_SUBTYPE;
    public long id;
    public static final int ITEM_APP_TYPE = 41;
    public static final int ITEM_APP_INSTALLED_SUBTYPE = 0;
    public static final int ITEM_CONTACT_TYPE = 42;
}
