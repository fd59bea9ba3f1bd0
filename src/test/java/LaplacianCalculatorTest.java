/*
 * Checks that one bright pixel on black gives, in both the float array and the shown image, eight
 * times its value at the centre and minus it around.
 */
import static org.junit.Assert.*;

import ij.process.ByteProcessor;

import org.junit.Test;

public class LaplacianCalculatorTest {
	@Test
	public void brightPixelGivesEightTimesItselfAndMinusItselfAround() {
		ByteProcessor ip = new ByteProcessor(7, 7);
		ip.set(3, 3, 50);
		LaplacianCalculator lap = new LaplacianCalculator(ip);
		lap.calc();
		float[] shown = (float[])lap.getImage().getProcessor().getPixels();
		for (int y=0; y<7; y++)
			for (int x=0; x<7; x++) {
				// For 50: the centre expects 8*50 = 400, the eight neighbours -50, every other
				// pixel 0.
				float expected = x==3 && y==3 ? 400 : Math.abs(x-3)<=1 && Math.abs(y-3)<=1 ? -50 : 0;
				assertEquals(expected, lap.getLaplaceFloat()[x+y*7], 0);
				assertEquals(expected, shown[x+y*7], 0);
			}
	}
}
