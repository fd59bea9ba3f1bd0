/*
 * Applies a 3x3 Laplacian kernel to a float copy of the given image, exposing the result as a
 * pixel array or a displayable image; calc must run before the getters or showLaplaceImage.
 */
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.process.Blitter;
import ij.process.ImageProcessor;

public class LaplacianCalculator {
	private ImageProcessor IP;
	private ImagePlus LaplaceImage;
	private int w, h;
	private ImageProcessor LaplaceProcessor;
	private float[] LaplacePix;

	public LaplacianCalculator(ImageProcessor processor){
		this.IP = processor;
		this.w = IP.getWidth();
		this.h = IP.getHeight();
	}

	public void calc(){
		//LAPLACIANA
		LaplaceImage = NewImage.createFloatImage("Laplacian", w, h, 1, NewImage.FILL_BLACK);
		LaplaceProcessor = LaplaceImage.getProcessor().convertToFloat();
		LaplaceProcessor.copyBits(IP, 0, 0, Blitter.COPY);
		// Weights sum to zero, so a flat area gives 0; centre 10 among neighbours 10 yields
		// 80-80=0.
		int[] ker_Laplace=new int[] {-1,-1,-1,-1,8,-1,-1,-1,-1}; 
		LaplaceProcessor.convolve3x3(ker_Laplace);
		LaplaceProcessor.resetMinAndMax();
		// The float pixels keep negative responses.
		LaplacePix=(float[])LaplaceProcessor.getPixels();
	}

    public float[] getLaplaceFloat(){
        return this.LaplacePix;
    }

	public void showLaplaceImage(){
		LaplaceImage.updateAndDraw();
		LaplaceImage.show();
	}

	public ImagePlus getImage(){
		return LaplaceImage;
	}
}
