import ij.process.Blitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class GradientCalculator {
	private ImageProcessor IP;
	private int w, h;
	private ImageProcessor GradProcessor;
	private float[] GradPix;

	public GradientCalculator(ImageProcessor processor){
		this.IP = processor;
		this.w = IP.getWidth();
		this.h = IP.getHeight();
	}

	public void calc(){
		//GRADIENTE
		// In float l'immagine 8 bit o RGB e' copiata nei suoi livelli di grigio, senza saturare.
		GradProcessor = new FloatProcessor(w, h);
		GradProcessor.copyBits(IP, 0, 0, Blitter.COPY);
		// modulo del gradiente di Sobel 3x3
		GradProcessor.findEdges();
		GradPix=(float[])GradProcessor.getPixels();
	}

	public float[] getGradFloat(){
		return this.GradPix;
	}
}
