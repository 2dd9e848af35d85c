/*
 * Plain holder of a pixel X, Y point and a rotation angle.
 */
package com.obroren.ObroRen.Warsaw;

public class Rotate3dData {

	public Rotate3dData(int X, int Y, float Angle) {
		this.X = X;
		this.Y = Y;
		this.Angle = Angle;
	}

	public int X = 0;
	public int Y = 0;
	public float Angle = 0.0f;

}
