package lorvovik;

/** BVH motion files (.bvh) */
class BVHFilter extends SingleTypeFileFilter {
    BVHFilter() {
        super("bvh");
    }
}
