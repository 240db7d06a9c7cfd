/**
 * One entry of a list: a bookmark or bookmark folder, a visited page, a record kept by Config, or
 * an entry of an ActionMenu.
 */
public final class MenuItem {

    /**
     * The value other entries hold in parentId to belong to this one.
     */
    short id = 0;
    /**
     * Id of the folder or menu entry this one belongs to, or -1 at the top level.
     */
    short parentId = -1;
    /**
     * Bookmarks: 1 folder, 2 not editable, 4 bookmark, 8 locked, 16 the "w" flag. Visited pages:
     * the content type of the page. Menu entries: the command code.
     */
    byte flags = 0;
    String label = null;
    /**
     * The address of a bookmark, a visited page or a stored record.
     */
    String value = null;
    /**
     * Key under which Config keeps a stored record.
     */
    String name = null;
    Object data = null;
}
