package lorvovik;

/** KVH skeleton files (.kvh) */
class KVHFilter extends SingleTypeFileFilter {
    KVHFilter() {
        super("kvh");
    }
}
