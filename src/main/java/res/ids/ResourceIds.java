package res.ids;

public final class ResourceIds {
    // Android resource id
    // Literal id value; it must match the id the resource build assigns.
    public static final int rowId = 2131296798;
}
