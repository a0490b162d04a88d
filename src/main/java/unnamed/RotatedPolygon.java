package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RotatedPolygon extends Element {
	// attributes :
	public int centerX = 0;
	public int centerY = 0;
	public int angle = 0; // (in degrees)
	public int[] points = null; // (list of coordinates relative to the center)

	public static int[] cosTable = null; // (in .16 format)
	public static int[] sinTable;

	// constructor : initialize the sine and cosine tables
	public RotatedPolygon()
	{
		// The tables are static and filled by the first instance only; every later instance shares
		// them.
		if (cosTable == null)
		{
			cosTable = new int[360];
			sinTable = new int[360];

			int sine;
			// Only 0..90 degrees are computed and the rest follows by symmetry. sinTable[i] holds
			// sin(i) scaled by 65536 and cosTable[i] holds cos(i), which draw relies on.
			// Example: 30 gives about 32768 at sinTable 30 and 150, and about -32768 at 210
			// and 330.
			for (int i = 0; i <= 90; i++)
			{
				sine = (int) FixedPoint.sin(FixedPoint.toRadians(new FixedPoint(i))).multiply(65536L).toLong();
				sinTable [i] = sine;
				sinTable [180-i] = sine;
				sinTable [i + 180] = - sine;
				// The % 360 maps i = 0 onto index 0 instead of 360.
				sinTable [(360 - i) % 360] = - sine;
			}

			for (int i = 0; i < 360; i ++) cosTable[i] = sinTable[(i + 90) % 360];
		}
	}

	// read / write attributes :
	public boolean applyAttribute(String name, Object value)
	{
		if (name.equals("cx")) centerX = Element.toInt(value);
		else if (name.equals("cy")) centerY = Element.toInt(value);
		else if (name.equals("angle")) angle = Element.toInt(value);
		else if (name.equals("poly"))
		{
			String polyString = (String) value;

			// split the comma separated coordinates
			Vector pointsVector = AppUtil.splitString(polyString, ",");

			points = new int[pointsVector.size()];
			int i = 0;
			for (Enumeration e = pointsVector.elements(); e.hasMoreElements(); i++) points[i] = Integer.parseInt((String) e.nextElement());
		}
		return super.applyAttribute(name, value);
	}

	public void draw(Graphics g, int x1, int y1)
	{
		int[] xPoints = new int[points.length];

		// Java % keeps the sign, so -30 stays -30 here and becomes 330 below; the table index must
		// be 0..359.
		angle = angle % 360;
		if (angle < 0) angle = 360 + angle;

		// points holds x,y pairs. Only the first three pairs form the triangle, so fewer than six
		// values throw.
		for (int i = 0; i < points.length; i += 2)
		{
			int tx = points [i];
			int ty = points [i+1];
			// Rotation in 16.16 fixed point. The y result is subtracted, so a positive point y
			// goes up the screen.
			xPoints[i] = x1 + centerX + ((cosTable[angle] * tx) >> 16) - ((sinTable[angle] * ty) >> 16);
			xPoints[i+1] = y1 + centerY - ( ((sinTable[angle] * tx) >> 16) + ((cosTable[angle] * ty) >> 16) );
		}

		g.setColor(color);
		g.fillTriangle(xPoints[0], xPoints[1], xPoints[2], xPoints[3], xPoints[4], xPoints[5]);

		if (borderColor != -1)
		{
			g.setColor(borderColor);
			g.drawLine(xPoints[0], xPoints[1], xPoints[2], xPoints[3]);
			g.drawLine(xPoints[4], xPoints[5], xPoints[2], xPoints[3]);
			g.drawLine(xPoints[0], xPoints[1], xPoints[4], xPoints[5]);
		}
	}
}
