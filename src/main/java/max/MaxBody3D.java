/*
 * Wraps a display Body3D together with a deletion marker that starts false.
 */
package max;

import display.Body3D;

public class MaxBody3D {
	Body3D body3D;

	boolean del = false;

	public MaxBody3D() {
	}
	
	public MaxBody3D(Body3D body3D) {
		this.body3D = body3D;
	}

	public Body3D getBody3D() {
		return body3D;
	}
}
