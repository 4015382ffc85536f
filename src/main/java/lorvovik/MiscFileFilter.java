/*
 * Gathers static factory methods that each build a new FileFilter subtype, so callers get
 * file-chooser filters through the FileFilter type alone. Every call makes a fresh instance, and
 * nothing is cached or shared between calls.
 */
package lorvovik;

import javax.swing.filechooser.FileFilter;

public class MiscFileFilter {

	public static FileFilter createMovieFilter(){
		return new MovieFilter();
	}

	public static FileFilter createMpegFilter(){
		return new MPEGFilter();
	}

	public static FileFilter createSaveMovieFilter(){
		return new SaveMovieFilter();
	}

	public static FileFilter createImageFilter(){
		return new ImageFilter();
	}

	public static FileFilter createTrjFilter(){
		return new TrjFilter();
	}

	public static FileFilter createBVHFilter(){
		return new BVHFilter();
	}

	public static FileFilter createKVHFilter(){
		return new KVHFilter();
	}

	/**
	 * The type string goes to the new filter unchanged, with no check here for null or empty
	 * values.
	 */
	public static FileFilter createSingleTypeFileFilter(String type){
		return new SingleTypeFileFilter(type);
	}

	public static FileFilter createExeFileFilter(){
		return new ExeFileFilter();
	}

	public static FileFilter createBgImageFilter(){
		return new BgImageFilter();
	}

	public static FileFilter createAviFilter(){
		return new AviFilter();
	}

	public static FileFilter createDatFilter(){
		return new DatFilter();
	}

	public static FileFilter createDVAviFilter(){
		return new DVAviFilter();
	}

	public static FileFilter createUnAviFilter(){
		return new UnAviFilter();
	}

	public static FileFilter createPheBvhFilter(){
		return new PheBvhFilter();
	}

	public static FileFilter createPheMofFilter(){
		return new PheMofFilter();
	}

	public static FileFilter createDxfFilter(){
		return new DxfFilter();
	}
}
