/*
 * TV stand-in (part of the simulated Android TV in stubs/tv, not a device build): what the TV
 * shows, for screencap and uiautomator dump. The picture is the resumed app as a coloured screen
 * with its label, the focused field's text and the search query, under the TV's name, and on the
 * home screen a tile per enabled launchable app (black while the screen is off);
 * the hierarchy is the same content as uiautomator's XML nodes.
 */
package tv;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

final class Screen {
    private Screen() {
    }

    private static int[] size(TvState s) {
        Object override = s.display.get("override");
        if (override != null) {
            String[] wh = String.valueOf(override).split("x");
            return new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
        }
        return new int[] {TvState.num(s.display.get("width"), 1920), TvState.num(s.display.get("height"), 1080)};
    }

    private static String label(TvState s) {
        TvState.Pkg p = s.packages.get(s.foreground.split("/")[0]);
        return p == null ? s.foreground : p.label;
    }

    static BufferedImage image(TvState s) {
        System.setProperty("java.awt.headless", "true");
        int[] wh = size(s);
        BufferedImage image = new BufferedImage(wh[0], wh[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (!s.screenOn) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, wh[0], wh[1]);
            g.dispose();
            return image;
        }
        // Each app gets its own colour, so that two screens of different apps differ.
        int hash = s.foreground.hashCode();
        g.setColor(new Color(40 + (hash & 0x7f), 40 + ((hash >> 8) & 0x7f), 60 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, wh[0], wh[1]);
        g.setColor(new Color(0, 0, 0, 90));
        g.fillRect(0, 0, wh[0], wh[1] / 8);
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            int unit = Math.max(12, wh[1] / 20);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, unit * 2));
            g.drawString(label(s), unit, wh[1] / 8 + unit * 3);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, unit));
            g.drawString(s.foreground, unit, wh[1] / 8 + unit * 5);
            if (!s.searchQuery.isEmpty()) g.drawString("Search: " + s.searchQuery, unit, wh[1] / 8 + unit * 7);
            g.drawString(s.prop("ro.product.manufacturer") + " " + s.prop("ro.product.model"), unit, wh[1] / 16 + unit / 2);
            // The home screen's row of apps: a tile per launchable app that is enabled, so that
            // disabling or uninstalling one changes the picture.
            if (s.foreground.equals(s.home())) {
                int x = unit, y = wh[1] / 2;
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, unit * 2 / 5));
                for (String app : s.resolve(0, "android.intent.action.MAIN", java.util.List.of("android.intent.category.LEANBACK_LAUNCHER"), null, null)) {
                    TvState.Pkg p = s.packages.get(app.split("/")[0]);
                    int hue = p.name.hashCode();
                    g.setColor(new Color(80 + (hue & 0x7f), 80 + ((hue >> 8) & 0x7f), 80 + ((hue >> 16) & 0x7f)));
                    g.fillRect(x, y, unit * 4, unit * 2);
                    g.setColor(Color.WHITE);
                    g.drawString(p.label, x, y + unit * 5 / 2);
                    x += unit * 5;
                    if (x + unit * 4 > wh[0]) {
                        x = unit;
                        y += unit * 3;
                    }
                }
            }
            if (!s.focusedText.isEmpty()) {
                g.setColor(new Color(255, 255, 255, 220));
                g.fillRect(unit, wh[1] - unit * 4, wh[0] - unit * 2, unit * 2);
                g.setColor(Color.BLACK);
                g.drawString(s.focusedText, unit * 2, wh[1] - unit * 5 / 2);
            }
        } catch (Throwable noFonts) {
            // A machine without fonts still gets the coloured screen.
        }
        g.dispose();
        return image;
    }

    static byte[] png(TvState s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image(s), "png", out);
        return out.toByteArray();
    }

    /** screencap without -p: width, height, format 1 (RGBA_8888), colour space, then the pixels. */
    static byte[] raw(TvState s) {
        BufferedImage image = image(s);
        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer b = ByteBuffer.allocate(16 + w * h * 4).order(ByteOrder.LITTLE_ENDIAN).putInt(w).putInt(h).putInt(1).putInt(0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                b.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xff);
            }
        }
        return b.array();
    }

    /** The window's views as uiautomator dump writes them. */
    static String hierarchy(TvState s) {
        int[] wh = size(s);
        String pkg = s.foreground.split("/")[0];
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">");
        xml.append(node(0, "", "android.widget.FrameLayout", pkg, "", false, "[0,0][" + wh[0] + "," + wh[1] + "]")).append('>');
        xml.append(node(0, label(s), "android.widget.TextView", pkg, "", false, "[48,135][" + (wh[0] - 48) + ",243]")).append("/>");
        if (!s.searchQuery.isEmpty()) {
            xml.append(node(1, s.searchQuery, "android.widget.TextView", pkg, "", false, "[48,270][" + (wh[0] - 48) + ",324]")).append("/>");
        }
        xml.append(node(2, s.focusedText, "android.widget.EditText", pkg, "", true, "[54,864][" + (wh[0] - 54) + ",972]")).append("/>");
        return xml.append("</node></hierarchy>").toString();
    }

    private static String node(int index, String text, String cls, String pkg, String desc, boolean focused, String bounds) {
        return "<node index=\"" + index + "\" text=\"" + esc(text) + "\" resource-id=\"\" class=\"" + cls + "\" package=\"" + esc(pkg)
                + "\" content-desc=\"" + esc(desc) + "\" checkable=\"false\" checked=\"false\" clickable=\"" + focused
                + "\" enabled=\"true\" focusable=\"" + focused + "\" focused=\"" + focused
                + "\" scrollable=\"false\" long-clickable=\"false\" password=\"false\" selected=\"false\" bounds=\"" + bounds + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
