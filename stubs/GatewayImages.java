/*
 * Part of the plain stand-in for the maker's transcoding gateway (see Gateway.java).
 * Decodes fetched images, scales them and writes PNG or JPEG bytes that MIDP
 * Image.createImage reads.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class GatewayImages {

    /** Picture quality values of Config.imageQuality (Browser.showSettings labels). */
    static final int NO_IMAGE = 0;
    static final int MICRO = 1;
    static final int LOW_COLOR = 2;
    static final int STANDARD = 3;
    static final int FULL_COLOR = 4;

    private GatewayImages() {
    }

    /** X-Image-Quality: the Config.imageQuality number; Standard when absent. */
    static int quality(String header) {
        if (header == null || header.trim().length() == 0) {
            return STANDARD;
        }
        try {
            int q = Integer.parseInt(header.trim());
            return q < NO_IMAGE || q > FULL_COLOR ? STANDARD : q;
        } catch (NumberFormatException e) {
            return STANDARD;
        }
    }

    /** The decoded image, or null when ImageIO cannot read the bytes. */
    static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static BufferedImage scale(BufferedImage src, int width, int height) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (src.getWidth() == width && src.getHeight() == height) {
            return src;
        }
        BufferedImage img = src;
        int w = src.getWidth();
        int h = src.getHeight();
        int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        // Large reductions go by halves, so that bilinear steps do not skip pixels.
        do {
            if (w > width) {
                w = Math.max(width, w / 2);
            } else {
                w = width;
            }
            if (h > height) {
                h = Math.max(height, h / 2);
            } else {
                h = height;
            }
            BufferedImage next = new BufferedImage(w, h, type);
            Graphics2D g = next.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            img = next;
        } while (w != width || h != height);
        return img;
    }

    /**
     * PNG or JPEG bytes for the quality: Micro a small JPEG, Low Color a 256-colour PNG,
     * Standard a JPEG (PNG when the image has transparency), Full Color a full PNG.
     */
    static byte[] encode(BufferedImage img, int quality) throws IOException {
        boolean alpha = img.getColorModel().getTransparency() != Transparency.OPAQUE;
        switch (quality) {
            case MICRO:
                return jpeg(img, 0.35f);
            case LOW_COLOR:
                return png(convert(img, BufferedImage.TYPE_BYTE_INDEXED));
            case FULL_COLOR:
                return png(img);
            default:
                return alpha ? png(img) : jpeg(img, 0.8f);
        }
    }

    private static BufferedImage convert(BufferedImage img, int type) {
        if (img.getType() == type) {
            return img;
        }
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), type);
        Graphics2D g = out.createGraphics();
        if (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_BYTE_INDEXED) {
            // Transparent pixels become white, as on a page background.
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
        }
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", out)) {
            throw new IOException("no PNG writer");
        }
        return out.toByteArray();
    }

    private static byte[] jpeg(BufferedImage img, float q) throws IOException {
        BufferedImage rgb = convert(img, BufferedImage.TYPE_INT_RGB);
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("no JPEG writer");
        }
        ImageWriter writer = writers.next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(q);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
