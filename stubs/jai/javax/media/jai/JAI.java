// Stands in for JAI's javax.media.jai.JAI: only the "subsamplebinarytogray" operation, done with
// the JDK's own imaging classes.
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

public final class JAI {

    private JAI() {}

    /**
     * "subsamplebinarytogray": scales the source (the first source of args) by the x and y factors
     * (the first two parameters, in (0,1]) into a grey image, each of whose pixels is the mean
     * grey of the block of source pixels it covers. hints are not used.
     */
    public static RenderedImage create(String opName, ParameterBlock args, RenderingHints hints) {
        if (!"subsamplebinarytogray".equalsIgnoreCase(opName)) {
            throw new IllegalArgumentException("Unknown operation " + opName);
        }
        RenderedImage source = (RenderedImage) args.getSource(0);
        float xScale = args.getFloatParameter(0);
        float yScale = args.getFloatParameter(1);
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.drawRenderedImage(source, new AffineTransform());
        g.dispose();

        BufferedImage result = new BufferedImage(Math.max(1, (int) (width * xScale)),
                Math.max(1, (int) (height * yScale)), BufferedImage.TYPE_BYTE_GRAY);
        Raster in = grey.getRaster();
        WritableRaster out = result.getRaster();
        for (int y = 0; y < result.getHeight(); y++) {
            int y0 = (int) (y / yScale);
            int y1 = Math.max(y0 + 1, Math.min(height, (int) ((y + 1) / yScale)));
            for (int x = 0; x < result.getWidth(); x++) {
                int x0 = (int) (x / xScale);
                int x1 = Math.max(x0 + 1, Math.min(width, (int) ((x + 1) / xScale)));
                int[] block = in.getSamples(x0, y0, x1 - x0, y1 - y0, 0, (int[]) null);
                long sum = 0;
                for (int v : block) {
                    sum += v;
                }
                out.setSample(x, y, 0, sum / block.length);
            }
        }
        return result;
    }
}
