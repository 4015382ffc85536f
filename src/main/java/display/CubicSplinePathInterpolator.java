package display;

import javax.media.j3d.Alpha;
import javax.media.j3d.Interpolator;

	public abstract class CubicSplinePathInterpolator extends Interpolator {
		
	    CubicSplinePathInterpolator() {}

        private int keysLength;
        protected LorvovikKeyFrame keyFrames[];

        protected float currentU;
        protected int lowerKnot; 
           // valid values for lowwerKnot = 1 to (keysLength-3)
        protected int upperKnot;
            // valid values for upperKnot = 2 to (keysLength-2)
        
        /**
         * Constructs a new Spline path interpolator object that 
         * interpolates between the key frames in the specified 
         * key frame array. A knot represents 
         * the "time" when that point is being reached where time 
         * starts at 0.0 and ends at 1.0 so all knots will be within 
         * this range.
         * @param alpha 
         * @param keyframes 
         */
        public CubicSplinePathInterpolator(Alpha alpha,LorvovikKeyFrame[] keyframes) {
                super(alpha);
                keysLength = keyframes.length;
                if((keysLength < 2)){
                	throw new IllegalArgumentException(
                			unscramble(""));
                }
                if((keyframes[0].knot < -0.0001 || keyframes[0].knot > 0.0001)){
                	throw new IllegalArgumentException(
                			unscramble(""));
                }
                if((keyframes[keysLength -1].knot-1.0 < -0.0001 || 
                		keyframes[keysLength -1].knot -1.0 > 0.0001)){
                	throw new IllegalArgumentException(
                			unscramble(""));
                }

                int start = 0;
                for(start = 0; start< keysLength; start++) {
                	if((start > 0)) {
                		if(keyframes[start].knot < keyframes[start-1].knot) throw new IllegalArgumentException(
                			unscramble(""));
                	}
                }

                keyFrames = new LorvovikKeyFrame[keysLength+2];
                keyFrames[0] = new LorvovikKeyFrame();
                keyFrames[0] = keyframes[0];
                for(start = 1; start< keysLength+1; start++) {
                	keyFrames[start] = new LorvovikKeyFrame();
                	keyFrames[start] = keyframes[start-1];
                }
                keyFrames[keysLength+1] = new LorvovikKeyFrame();
                keyFrames[keysLength+1] = keyframes[keysLength-1];
                keysLength = keysLength+2;
        }
        
        /**
         *  Gets the internal array length of key frames
         */
        
        public int getArrayLength(){
                return keysLength;
        }

        /**
         *  Gets a key frame at a specified index
         */
        
        public LorvovikKeyFrame getKeyFrame(int index){
                return keyFrames[index+1];
        }

        /**
         * Compute the u based on current alpha ..
         * and the index values for knots 
         */
        protected void computePathInterpolation() {
                float alpha = getAlpha().value();
                int index = 1;

                int stop = keysLength-2;
                while((alpha > keyFrames[index].knot) &&
                                 (index < stop)) index++;
                if(index == 1) {
                        currentU = 0.0f;
                        lowerKnot = 1;
                        upperKnot = 2;
                        return;
                } 
                currentU = (alpha - keyFrames[index-1].knot)/ (
                keyFrames[index].knot - keyFrames[index-1].knot);
                lowerKnot = index - 1 ;
                upperKnot = index ;
        }

        /**
         * Compute the u based on current alpha ..
         * and the index values for knots 
         */
        protected void computePathInterpolation(CubicInterpolatorData interData) {
                float alpha = interData.alphaValue;
                int index = 1;

                int stop = keysLength-2;
                while((alpha > keyFrames[index].knot) &&
                                 (index < stop)) index++;
                if(index == 1) {
                        interData.currentU = 0.0f;
                        interData.lowerKnot = 1;
                        interData.upperKnot = 2;
                        return;
                } 
                interData.currentU = (alpha - keyFrames[index-1].knot)/ (
                keyFrames[index].knot - keyFrames[index-1].knot);
                interData.lowerKnot = index - 1 ;
                interData.upperKnot = index ;
        }
	private static String unscramble(String scr){
		char[] work = scr.toCharArray();
		final char[] xor = {(char)0x78,(char)'\n',(char)0x1e,(char)0x3f,(char)0x20};
		for(int ii = 0, len = work.length; ii < len; ii++){
			work[ii] = (char)(work[ii]^xor[ii%5]);
		}
		return new String(work);
	}        
} // end of class CubicSplinePathInterpolator
