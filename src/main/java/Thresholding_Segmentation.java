import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Checkbox;
import java.util.Vector;

public class Thresholding_Segmentation implements PlugInFilter {
	ImagePlus imp;
    int w, h;

	public int setup(String arg, ImagePlus imp) {
		this.imp=imp;
		// The input image is left unchanged, and every result opens in a new window.
		return DOES_8G+DOES_RGB+NO_CHANGES;
    }

	public void run(ImageProcessor ip) {
	    // recupero statistiche immagine
        ImageStatistics ims=imp.getStatistics();
        ip.resetMinAndMax();
        double T0_def=0.5;
        float Tg_def=0.1f;

        w=ip.getWidth();
        h=ip.getHeight();

        String GTlabel="Global Thresholding";
        String startCond="objects area comparable to background area";
        String LTlabel="Local Thresholding";

        GenericDialog gd= new GenericDialog("Thresholding Segmentation");
        gd.addCheckbox(GTlabel, true);
        gd.addCheckbox(startCond, false);
        gd.addNumericField("soglia di terminazione",T0_def,3);
        gd.addCheckbox(LTlabel, true);
        gd.addNumericField("soglia del gradiente", Tg_def,3);

        // Checkboxes come back in the order they were added: global, start condition, local.
        Vector checkBxs = gd.getCheckboxes();
        Checkbox glbCK = (Checkbox)checkBxs.elementAt(0);
        Checkbox stcCK = (Checkbox)checkBxs.elementAt(1);
        Checkbox locCK = (Checkbox)checkBxs.elementAt(2);

        gd.showDialog();
        if(gd.wasCanceled())
            return;

        // both fields are read in dialog order, whichever options are selected
        float T_t= (float) gd.getNextNumber();
        float T_g = (float) gd.getNextNumber();
        if(glbCK.getState()) {
            globalThreshold(ip,ims,stcCK.getState(), T_t);
        }
        if(locCK.getState()) {
            localThreshold(ip,T_g);
        }


	}

    private void globalThreshold(ImageProcessor processor, ImageStatistics statistics, boolean stCond, double t0) {
        double min=statistics.min;
        double max=statistics.max;
        int w=processor.getWidth();
        int h=processor.getHeight();
        ImageProcessor cpy;
        if(processor instanceof ByteProcessor)
            cpy= processor.duplicate();
        else
            cpy= processor.convertToByte(false);

        float[] pixels=new float[w*h];

        // convert processor into 1d array
        for (int y=0; y<h; y++)
            for (int x=0; x<w; x++) {
                int l=x+y*w;
                // The region means are taken from these original values, not from the binarized
                // copy.
                pixels[l]=processor.getPixelValue(x, y);
            }

        // soglia iniziale
        double T;
        // calcola formula impostata approccio ad area (da chiedere se magnitudo sotto-area)
        if(stCond) {
            // The mean suits objects and background of similar area; otherwise the mid-range is
            // used, e.g. min 20 and max 220 give T=120.
            T= statistics.mean;
        } else {
            T= min + ((max-min)/2);
        }

        // Pixels at or below T become 0 and the rest become 255, so G below is true for the upper
        // region.
        cpy.threshold((int) Math.round(T));

        // Because Tprec starts at 0, the loop runs at least once whenever the first T exceeds t0.
        double Tprec=0;
        IJ.showStatus("iterating...");

        // ITERARE...:
        while(Math.abs(T-Tprec)>t0) {
            // conserva valore di soglia precedente
            Tprec=T;

            // calcola media pixel scala di grigi nelle 2 regioni
            int G1_size=0, G2_size=0;
            float sum1=0, sum2=0;
            boolean G;
            for (int y=0; y<h; y++)
                for (int x=0; x<w; x++) {
                    int l=x+y*w;
                    // 255 binario non mi da 255 in int ma -1
                    G=((byte)cpy.get(x,y) & 0xFF)>0;
                    if(G) {
                        G1_size++;
                        sum1+= pixels[l];
                    }
                    else {
                        G2_size++;
                        sum2+= pixels[l];
                    }
                }

            // An empty region gives 0/0, so T becomes NaN and the loop comparison then fails.
            double mu1=sum1/G1_size;
            double mu2=sum2/G2_size;
            // aggiorna T
            T=(mu1+mu2)/2;

            // A fresh copy is needed because threshold() overwrites cpy in place.
            if(processor instanceof ByteProcessor)
                cpy= processor.duplicate();
            else
                cpy= processor.convertToByte(false);

            cpy.threshold((int) Math.round(T));
        }

        IJ.showStatus("Threshold Found!");

        IJ.showMessage("Global threshold T ="+ T);

        ImagePlus timp=new ImagePlus();
        timp.setProcessor("Global Thresholded", cpy);
        timp.show();
        timp.updateAndDraw();


    }

    private void localThreshold(ImageProcessor processor, float tg) {

	    // calcolo gradiente e laplaciano
        GradientCalculator grad=new GradientCalculator(processor);
        grad.calc();
        float[] grd=grad.getGradFloat();

        LaplacianCalculator lap=new LaplacianCalculator(processor);
        lap.calc();
        float[] lpc=lap.getLaplaceFloat();

        /* scansiona gradiente:
            -se gradiente < tg => sfondo vai oltre
            -oltre tg: se laplaciano >= 0 => adesione a background
            -oltre tg: se laplaciano <0 => adesione a oggetto (se da fondo a oggetto costruire)
        */
        byte[] scan=new byte[grd.length];

        // Codes are 0 for a weak gradient, 2 for a strong gradient with Laplacian >= 0, and 1 for
        // a strong gradient with a negative Laplacian. grd and lpc hold one entry per pixel at the
        // same index.
        for(int i=0;i<grd.length;i++) {
            // sfondo
            if(grd[i]<tg)
                scan[i]=0;
            else if(grd[i]>=tg && lpc[i]>=0)
                scan[i]=2;
            else if(grd[i]>=tg && lpc[i]<0)
                scan[i]=1;
        }

        // scan[] contiene le regioni identificate come oggetto o in adesione ad un oggetto e
        // dovrebbe contenere bordi comunque sfumati => vedi se invece sia il caso di confrontare
        // le infomazioni di gradiente logico...
        ImagePlus imOut= NewImage.createByteImage("Local Thresholded", w,h,1,NewImage.FILL_BLACK);
        ImageProcessor ipOut=imOut.getProcessor();
        byte[] pixOut=(byte[])ipOut.getPixels();

        // scansiona orizzontale e vertcale ramificando piu' opzioni, ma per ora opta per la piu' agevole...(?):
        //prendo euristicamente solo con punta di freccia verdoline o solo celesti al posto del bordo celeste + blue per avere oggetto solo verde
        int start=-1;

        // scan row images
        for(int i=0;i<h;i++) {
            start=-1;
            // A three-pixel window slides along the row. A 2 then 1 opens a run at p3, and a later
            // 1 then 2 fills from start through p1.
            int p1=w*i, p2=p1+1, p3=p1+2;
            // p3 stays below the row's last index, so the window never crosses into the next row.
            while(p3<(w*i)+(w-1)) {
                if(scan[p1]==2 && scan[p2]==1 && (scan[p3]==0 || scan[p3]==1))
                    start=p3;
                if(scan[p2]==1 && scan[p3]==2 && start!=-1) {
                    // -1 is stored as byte 255.
                    for(int c=start,end=p1;c<=end;c++)
                        pixOut[c]=-1;
                    start=-1;
                }
                else if(!(scan[p3]==0 || scan[p3]==1))
                    start=-1;
                p1++;p2++;p3++;
            }
        }
        // scan column images
        for(int i=0;i<w;i++) {
            start=-1;
            int p1=i, p2=p1+w, p3=p2+w;
            // The bound is the last-row pixel of column i, e.g. w=4, h=5, i=1 gives 17, so p3
            // never reaches the last row.
            while(p3<(w*h)-(w-i)) {
                if(scan[p1]==2 && scan[p2]==1 && (scan[p3]==0 || scan[p3]==1))
                    start=p3;
                if(scan[p2]==1 && scan[p3]==2 && start!=-1) {
                    for(int c=start,end=p1;c<=end;c+=w)
                        pixOut[c]=-1;
                    start=-1;
                }
                else if(!(scan[p3]==0 || scan[p3]==1))
                    start=-1;
                p1+=w;p2+=w;p3+=w;
            }
        }

        // immagine di scan creata ma non mostrata
        ImagePlus scanImage= NewImage.createByteImage("To Scan", w,h,1,NewImage.FILL_BLACK);
        ImageProcessor scanProcessor=scanImage.getProcessor();
        scanProcessor.setPixels(scan);

        // The inversion turns the filled runs black on a white background.
        ipOut.invert();
        imOut.updateAndDraw();
        imOut.show();
    }
}
