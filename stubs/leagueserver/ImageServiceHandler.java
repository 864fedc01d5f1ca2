package leagueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the image resizing service the app's {@code thumbs} string and
 * {@code AppUtils.getImageGenUrlForDimensions} name:
 * {@code http://thumbs.example/?H=<height>&W=<width>&Q=<quality>&file=<URL-encoded image URL>}
 * (maybe followed by {@code &png=1}, {@code &optim=1}, {@code &h=<hash>}, which change nothing
 * but the output format for png). Not the real service: it reads the source image stored for that
 * URL in {@code files/<host>/<path>} of the data folder and answers it scaled to W x H (a missing
 * or 0 side keeps the aspect ratio), as JPEG at quality Q or as PNG (png=1 or a PNG source), with
 * the header {@code Thumbs: OK}; 404 with {@code Thumbs: NOK} when the image is not stored.
 */
public class ImageServiceHandler implements HttpHandler {

    static final String HOST = "thumbs.example";

    private final File filesDir;

    ImageServiceHandler(File filesDir) {
        this.filesDir = filesDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String source = SampleData.query(exchange, "file");
        BufferedImage image = null;
        File file = null;
        if (source != null) {
            try {
                URI uri = new URI(source);
                file = FileHandler.find(filesDir, uri.getHost(), uri.getPath());
            } catch (URISyntaxException e) {
                file = null;
            }
        }
        if (file != null) {
            image = ImageIO.read(file);
        }
        if (image == null) {
            exchange.getResponseHeaders().set("Thumbs", "NOK");
            LeagueServer.send(exchange, 404, "text/plain", "no image");
            return;
        }
        int width = number(exchange, "W");
        int height = number(exchange, "H");
        if (width <= 0 && height <= 0) {
            width = image.getWidth();
            height = image.getHeight();
        } else if (width <= 0) {
            width = Math.max(1, image.getWidth() * height / image.getHeight());
        } else if (height <= 0) {
            height = Math.max(1, image.getHeight() * width / image.getWidth());
        }
        boolean png = "1".equals(SampleData.query(exchange, "png")) || file.getName().toLowerCase().endsWith(".png");

        BufferedImage scaled = new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (png) {
            ImageIO.write(scaled, "png", out);
        } else {
            int quality = number(exchange, "Q");
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (quality > 0 && quality <= 100) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality / 100f);
            }
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(scaled, null, null), param);
            }
            writer.dispose();
        }
        exchange.getResponseHeaders().set("Thumbs", "OK");
        LeagueServer.send(exchange, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    private static int number(HttpExchange exchange, String name) throws IOException {
        String value = SampleData.query(exchange, name);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
