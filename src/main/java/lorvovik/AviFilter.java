package lorvovik;

/** AVI movie files (.avi) */
class AviFilter extends SingleTypeFileFilter {
    AviFilter() {
        super("avi");
    }
}
