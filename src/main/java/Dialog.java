import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
    private static BitmapFont textRenderer;
    private static Image[] icons;
    private static Image frameImage;
    private static int lineHeight;
    private static String[] labels;
    private static int panelTop;
    private static int panelHeight;
    private static int bottomLimit;
    private static boolean bordered;
    private static String[] lines;
    private static int lineIndex = 0;
    private static int[] choiceIndices;
    public static boolean drawn;
    private static boolean scrolling;
    private static int align;

    public static void init(BitmapFont font, String[] labels, Image[] icons, Image frameImage) {
        textRenderer = font;
        Dialog.icons = icons;
        Dialog.frameImage = frameImage;
        lineHeight = font.charHeight;
        Dialog.labels = labels;
    }

    public static void show(String text, int height, boolean bordered, boolean scrolling) {
        int textWidth = 174;
        if (bordered) {
            textWidth -= 4;
        }

        lines = textRenderer.wrapText(text, textWidth);
        panelHeight = height;
        Dialog.bordered = bordered;
        Dialog.scrolling = scrolling;
        panelTop = 208;
        if (!scrolling) {
            panelTop -= height;
        }
        bottomLimit = 208 - (lineHeight + 2);
        drawn = false;
        align = 0;
        lineIndex = 0;
        choiceIndices = null;
    }

    public static void showWithChoices(String text, int height, boolean bordered, boolean scrolling, int[] choices) {
        show(text, height, bordered, scrolling);
        choiceIndices = choices;
    }

    public static boolean updateScroll() {
        if (scrolling) {
            panelTop -= 6;
            if (panelTop < 208 - panelHeight) {
                panelTop = 208 - panelHeight;
                scrolling = false;
            }
        }
        return !drawn;
    }

    public static void render(Graphics graphics) {
        if (drawn) {
            return;
        }

        graphics.setClip(0, panelTop, 176, panelHeight);
        graphics.setColor(-16777156);
        graphics.fillRect(0, panelTop, 176, panelHeight);

        if (bordered) {
            graphics.setColor(-1);
            graphics.drawRect(1, panelTop + 1, 173, panelHeight - 3);
        }

        if (scrolling) {
            return;
        }

        drawn = true;
        int y = panelTop + 1;
        int textLeft = 1;
        int textRight = 175;
        if (bordered) {
            y += 2;
            textLeft += 2;
            textRight -= 2;
        }

        boolean pageBreak = false;
        while (lineIndex < lines.length) {
            int advance = 1;
            String s = lines[lineIndex];
            char marker = '\u0000';
            if (s.length() > 0) {
                marker = s.charAt(0);
            }

            if (marker == '@') {
                int index = Integer.parseInt(s.substring(1));
                advance += 24;
                if (advance + y > bottomLimit) {
                    break;
                }
                graphics.setClip(0, y, 176, 24);
                graphics.drawImage(frameImage, 88, y - index * 24, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, panelTop, 176, panelHeight);
            } else if (marker == '#') {
                int index = Integer.parseInt(s.substring(1));
                advance += 24;
                if (advance + y > bottomLimit) {
                    break;
                }
                graphics.drawImage(icons[index], 88, y, Graphics.HCENTER | Graphics.TOP);
            } else if (marker == '$') {
                pageBreak = true;
            } else if (marker == '^') {
                align = Character.digit(s.charAt(1), 10);
                advance = 0;
            } else {
                advance += lineHeight;
                if (advance + y > bottomLimit) {
                    break;
                }
                if (marker != '\u0000') {
                    switch (align) {
                        case 1:
                            textRenderer.drawText(graphics, s, 88, y, Graphics.HCENTER);
                            break;
                        case 2:
                            textRenderer.drawText(graphics, s, textRight, y, Graphics.RIGHT);
                            break;
                        default:
                            textRenderer.drawText(graphics, s, textLeft, y, Graphics.LEFT);
                            break;
                    }
                }
            }
            lineIndex++;
            if (pageBreak) {
                break;
            }
            y += advance;
        }

        String rightText = null;
        String leftText;
        if (choiceIndices == null) {
            leftText = labels[15];
            if (lineIndex < lines.length) {
                rightText = labels[16];
            }
        } else if (lineIndex < lines.length) {
            leftText = labels[15];
        } else {
            leftText = labels[choiceIndices[0]];
            rightText = labels[choiceIndices[1]];
        }

        int barHeight = lineHeight + 2;
        int barTop = 208 - barHeight;
        graphics.setColor(-16777156);
        graphics.fillRect(0, barTop, textRenderer.textWidth(leftText) + 2, barHeight);
        textRenderer.drawText(graphics, leftText, 1, barTop + 1, 0);

        if (rightText != null) {
            int rightWidth = textRenderer.textWidth(rightText) + 2;
            graphics.fillRect(176 - rightWidth, barTop, rightWidth, barHeight);
            textRenderer.drawText(graphics, rightText, 175, barTop, Graphics.RIGHT);
        }
    }

    public static int consumeKey(int key) {
        boolean atEnd = lineIndex >= lines.length;
        if (key == SoundAndKeys.SOFTL || key == SoundAndKeys.FIRE) {
            if (atEnd) {
                if (choiceIndices == null) {
                    return -2;
                }
                return choiceIndices[0];
            }
            drawn = false;
            return -1;
        }

        if (key == SoundAndKeys.SOFTR) {
            if (choiceIndices == null) {
                return -2;
            }
            if (atEnd) {
                return choiceIndices[1];
            }
            return -3;
        }

        return -3;
    }
}
