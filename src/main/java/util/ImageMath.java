/*
 * Integer trigonometry for rotating ARGB pixel arrays. SINE_TABLE gives the sine for each whole
 * degree, scaled to 255. distance gives a truncated diagonal length. rotateImage uses both to
 * sample a source image into a square large enough to hold it at any angle, with alpha setting the
 * background's alpha byte.
 */
package util;

public class ImageMath
{
    //Sine table in 1 degree steps, scaled to 255
    public static final int SINE_TABLE[]=
    {
	0,4,8,13,17,22,26,31,35,39,44,48,53,57,61,65,70,74,78,83,87,91,
	95,99,103,107,111,115,119,123,127,131,135,138,142,146,149,153,156,160,163,167,170,173,
	177,180,183,186,189,192,195,198,200,203,206,208,211,213,216,218,220,223,225,227,229,
	231,232,234,236,238,239,241,242,243,245,246,247,248,249,250,251,251,252,253,253,254,
	254,254,254,254,255,254,254,254,254,254,253,253,252,251,251,250,249,248,247,246,245,
	243,242,241,239,238,236,234,232,231,229,227,225,223,220,218,216,213,211,208,206,203,
	200,198,195,192,189,186,183,180,177,173,170,167,163,160,156,153,149,146,142,138,135,
	131,127,123,119,115,111,107,103,99,95,91,87,83,78,74,70,65,61,57,53,48,44,39,35,31,
	26,22,17,13,8,4,0,-4,-8,-13,-17,-22,-26,-31,-35,-39,-44,-48,-53,-57,-61,-65,-70,-74,
	-78,-83,-87,-91,-95,-99,-103,-107,-111,-115,-119,-123,-127,-131,-135,-138,-142,-146,-149,
	-153,-156,-160,-163,-167,-170,-173,-177,-180,-183,-186,-189,-192,-195,-198,-200,-203,-206,
	-208,-211,-213,-216,-218,-220,-223,-225,-227,-229,-231,-232,-234,-236,-238,-239,-241,-242,
	-243,-245,-246,-247,-248,-249,-250,-251,-251,-252,-253,-253,-254,-254,-254,-254,-254,-255,
	-254,-254,-254,-254,-254,-253,-253,-252,-251,-251,-250,-249,-248,-247,-246,-245,-243,-242,
	-241,-239,-238,-236,-234,-232,-231,-229,-227,-225,-223,-220,-218,-216,-213,-211,-208,-206,
	-203,-200,-198,-195,-192,-189,-186,-183,-180,-177,-173,-170,-167,-163,-160,-156,-153,-149,
	-146,-142,-138,-135,-131,-127,-123,-119,-115,-111,-107,-103,-99,-95,-91,-87,-83,-78,-74,
	-70,-65,-61,-57,-53,-48,-44,-39,-35,-31,-26,-22,-17,-13,-8,-4
    };
    
    public static int alpha = 0;
    
    public static int distance(int seX, int seY)
    {
	double n = seX * seX + seY * seY;      
	// The cast truncates, so (3, 4) gives 5 and (30, 40) gives 50.
	return (int)java.lang.Math.sqrt(n);
    }
    
    //Rotates an ARGB pixel array; the result is a square with the side distance(width, height)
    public static int[] rotateImage(int src[], int width, int height, int angle)
    {
	// angle must not be negative: % keeps the sign, and a negative result would index SINE_TABLE
	// below zero.
	angle = angle % 360;
	int nsize =  distance(width, height);

	// A 30 by 40 source gives nsize 50 and 2500 destination pixels, all starting as the
	// background.
	int dst[]= new int[nsize * nsize];

	
	for(int pos = 0; pos < dst.length; pos ++)
	    dst[pos] =  alpha << 24;

	int xMaxX = width << 16;
	int xMaxY = height << 16;

	// Shifting by 8 turns the table values into 16.16 fixed-point steps. Angle 0 gives sin 0 and
	// cos 65280, just under one source pixel per destination pixel.
	int sin = SINE_TABLE[angle] << 8;
	int cos = SINE_TABLE[(angle + 90) % 360] << 8;
	
	// Source point for destination column 0, in source coordinates measured from the image centre.
	int x1 =  -(nsize/2) * cos;
	int y1 =  (nsize/2) * sin;

	int rowX = x1;
	int rowY = y1;
		
	for(int y =0; y < nsize; y ++)
	{
	    int x = rowX + (y - nsize/2) * sin;
	    int y2 = rowY + (y - nsize/2) * cos;

	    for (int x3 = 0; x3 < nsize; x3++)
	    {
		// Only points that land inside the width by height source are copied. The rest, such as
		// the square's corners, keep the background.
		if (x >= -(xMaxX/2) && x < (xMaxX / 2) && y2 >= -(xMaxY/2) && y2 < (xMaxY / 2)) 
		{
		    // Adding half the size moves the origin from the centre to the top-left, and shifting
		    // right by 16 gives whole pixel indices.
		    int pos = ((y2 + xMaxY/2) >> 16) *  width + ((x + xMaxX/2) >> 16);

		    dst[ y * nsize + x3] =  (src[pos] == 0xffffffff) ? 0 : src[pos]; //white becomes transparent; no antialias
		}
		// Each step of one destination column moves the source point by cos along x and by minus
		// sin along y.
		x += cos;
		y2 -= sin;
	    }
	}

	return dst;
    }
}
