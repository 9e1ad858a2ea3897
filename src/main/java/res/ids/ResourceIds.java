package res.ids;

public final class ResourceIds {
    // Android resource id
    public static final int rowId;

    static {
        // Literal id value; it must match the id the resource build assigns.
        rowId = 2131296798;
    }
}
