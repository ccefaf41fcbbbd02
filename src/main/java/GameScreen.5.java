import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
  implements PlayerListener, Runnable, CommandListener
{
  public Image[][][] spriteSheets;
  public Image[][] spriteRows;
  public int commandId;
  public boolean paused;
  public boolean soundOn;
  public boolean redrawNeeded;
  public int animFrame;
  public int[] buttonIds;
  public String[] labels2;
  public Image backBufferImage;
  public static int lastKey;
  public int combo;
  public int exitStep;
  public static boolean initialized;
  public static boolean effectsOn;
  public static boolean exitShown;
  public static boolean connected;
  public static int[] itemCounts;
  public static String[] errorMessages;
  public static String baseUrl;
  public static String activationHint;
  public static String activatingText;
  public static String blankText;
  public static String errorHead;
  public static String errorMessage;
  public static String errorTail;
  public static String finalText;
  public static String confirmLabel;
  public static String exitLabel;
  public static String hintCenter;
  public static int pageIndex;
  public static byte[] mapData;
  public static int payFlag;
  public static int statusCode;
  public static byte[] glyphs;
  public static byte[] collisionData;
  public static byte carriageReturn;
  public static Font smallFont;
  public int camY;
  public static final int[] gameState;
  public int cursorX;
  public int currentCommand;
  public int[] counterBuffer;
  public long elapsedMillis2;
  public Image buttonUpImage;
  public Image buttonDownImage;

  private synchronized void paintScreen(Graphics g, int mode)
  {
    if (g == null) {
      return;
    }
    int state = mode & 0xFFF;

    g.setClip(0, 0, 240, 320);

    if (((mode & 0xF0000000) == 268435456) && ((mode & 0xF000) != 0) || (commandId != -1))
    {
      drawProgress(g, 13378099, 10070766);
      return;
    }
    if ((mode & 0xF0000000) == 0) {
      return;
    }
    switch (mode & 0xF000)
    {
    case 0:
      g.setColor(-1);
      if ((state != 1) && (state != 5)) {
        if ((mode == 536870916) && (elapsedMillis2 > 3000L) && (buttonDownImage != null)) {
          g.setColor(16777215);
          drawSplash(g, buttonDownImage, 13378099);
          break;
        }
        combo += 1;
        if (combo < 15) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.setColor(0);
          g.drawString("载入中...", 80, super.getHeight() - 30, 0);
        } else if ((combo >= 15) && (combo < 30)) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.setColor(0);
          g.drawString("载入中...", 80, super.getHeight() - 30, 0);
        } else if ((combo >= 30) && (combo < 45)) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.setColor(0);
          g.drawString("载入中...", 80, super.getHeight() - 30, 0);
          try {
            buttonUpImage = GameMidlet.loadImage(17);
          } catch (Exception localException10) {
          }
        } else if ((combo >= 45) && (combo < 55)) {
          drawSplash(g, buttonUpImage, 16777215);
          if (combo >= 54)
            try {
              buttonUpImage = GameMidlet.loadImage(18);
            }
            catch (Exception localException11) {
            }
        }
        else if ((combo >= 55) && (combo < 60)) {
          drawSplash(g, buttonUpImage, 16777215);
        } else if ((combo >= 60) && (combo < 65)) {
          try {
            loadResource(-1);
          } catch (Exception localException12) {
          }
          initialized = true;
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, super.getWidth(), super.getHeight());
          g.setColor(0);
          g.drawString("载入中...", 70, super.getHeight() - 80, 0);
          g.setColor(255, 0, 0);
          g.fillRect(70, 300, 20, 6);
          g.setColor(0);
          g.fillRect(90, 300, 80, 6);
          g.setColor(0);
          g.drawRect(70, 300, 99, 5);
        } else if ((combo >= 65) && (combo < 70)) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, super.getWidth(), super.getHeight());
          g.setColor(0);
          g.drawString("载入中...", 70, super.getHeight() - 80, 0);
          g.setColor(255, 0, 0);
          g.fillRect(70, 300, 50, 6);
          g.setColor(0);
          g.fillRect(120, 300, 50, 6);
          g.setColor(0);
          g.drawRect(70, 300, 99, 5);
        } else if (combo >= 70) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, super.getWidth(), super.getHeight());
          g.setColor(0);
          g.drawString("载入中...", 70, super.getHeight() - 80, 0);
          g.setColor(255, 0, 0);
          g.fillRect(70, 300, 90, 6);
          g.setColor(0);
          g.fillRect(160, 300, 10, 6);
          g.setColor(0);
          g.drawRect(70, 300, 99, 5);
        }
        break;
      }
      else
      {
        String s2 = " ";
        String s3 = " ";
        String s4 = " ";

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());

        if (pageIndex == 0) {
          s2 = activationHint;
          s3 = confirmLabel;
          s4 = exitLabel;
        }
        if (pageIndex == 1) {
          s2 = activatingText;
          s3 = " ";
          s4 = " ";
        }
        if (pageIndex == 2) {
          s2 = blankText;
          s3 = hintCenter;
          s4 = " ";
        }
        if (pageIndex == 3)
        {
          s2 = errorHead + errorMessage + errorTail;
          s3 = hintCenter;
          s4 = exitLabel;
        }
        if (pageIndex == 4) {
          s2 = finalText;
          s3 = hintCenter;
          s4 = exitLabel;
        }

        int w = getWidth() - 60;
        String[] lines = null;
        Font f = smallFont;

        // Break the message into lines that fit the available width
        for (int i = 0; i < s2.length(); )
        {
          int idx = s2.indexOf('\n', i);
          if (idx < 0) idx = s2.length() - 1;

          if (f.stringWidth(s2.substring(i, idx + 1)) > w)
          {
            idx = i;

            while ((idx >= 0) && (f.stringWidth(s2.substring(i, idx + 1)) <= w))
            {
              idx = s2.indexOf(' ', idx + 1);
            }
            if (idx < 0) {
              idx = s2.lastIndexOf(' ');
            }
            else
            {
              idx = s2.lastIndexOf(' ', idx - 1);
            }

            if (idx <= i)
            {
              idx = i + 1; while (true) { if (f.stringWidth(s2.substring(i, idx + 2)) >= w)
                  break;
                idx++;
              }
            }
          }

          if (lines == null) lines = new String[1];
          else {
            String[] obj = lines;
            lines = new String[lines.length + 1];
            System.arraycopy(obj, 0, lines, 0, obj.length);
          }

          if (s2.charAt(idx) == '\n')
          {
            lines[(lines.length - 1)] = s2.substring(i, idx);
          }
          else lines[(lines.length - 1)] = s2.substring(i, idx + 1);
          lines[(lines.length - 1)] = lines[(lines.length - 1)].replace('\r', ' ');
          lines[(lines.length - 1)] = lines[(lines.length - 1)].trim();
          i = idx + 1;
        }

        g.setColor(255);
        for (int i = 0; i < lines.length; i++) {
          g.drawString(lines[i], (getWidth() - smallFont.stringWidth(lines[i])) / 2 - 20, 30 + i * 27, 0);
        }

        g.drawString(s3, 5, getHeight() - 3, 36);
        g.drawString(s4, getWidth() - 5, getHeight() - 3, 40);

        activation: {
          if (pageIndex == 1) {
            String cc = "YOUR_CP_ID";
            String serviceId = baseUrl;
            String channelId = "1000";

            String commands = "bizcontrol/OrderSingleGame?sender=" + "202" + "&cpId=" + cc + "&cpServiceId=" + serviceId + "&channelId=" + channelId;
            GameMidlet.screen.repaint();
            {
              byte[] bytedata = null;
              try
              {
                HttpConnection con = null;
                try {
                  con = (HttpConnection)Connector.open("http://10.0.0.172:80/" + commands, 3, true);
                  con.setRequestProperty("X-Online-Host", "gmp.i139.cn");

                  con.setRequestMethod("GET");
                  con.setRequestProperty("Content-Type", "application/octet-stream");
                } catch (Exception localException2) { pageIndex = 4; break activation;
                }

                ByteArrayOutputStream my_output = new ByteArrayOutputStream();

                InputStream m_is = con.openInputStream();

                byte[] buffer = new byte[1024];
                int readCount = 1;
                while (readCount > 0) {
                  try {
                    readCount = m_is.read(buffer);
                    if (readCount > 0)
                      my_output.write(buffer, 0, readCount);
                  }
                  catch (IOException localIOException2) {
                    pageIndex = 4;

                    break activation;
                  }

                  Thread.yield();
                }
                bytedata = my_output.toByteArray();
                try
                {
                  con.close();
                } catch (Exception localException3) {
                  pageIndex = 4;

                  break activation; }
              }
              catch (Exception localException4) { pageIndex = 4;
                break activation;
              }
              mapData = bytedata;
            }
            int j = 0;

            // Read the pay flag digit that follows the first marker
            for (int pos = 0; pos < mapData.length - glyphs.length; pos++)
            {
              for (int m = 0; m < glyphs.length; m++) {
                if (mapData[(pos + m)] == glyphs[m])
                  j++;
                if (j == glyphs.length) {
                  payFlag = (mapData[(pos + m + 1)] - 48);
                  j = 0;
                  break;
                }
              }
            }
            int start = 0; int end = 0;
            for (int pos = 0; pos < mapData.length - collisionData.length; pos++) {
              for (int m = 0; m < collisionData.length; m++) {
                if (mapData[(pos + m)] == collisionData[m])
                  j++;
                if (j == collisionData.length) {
                  start = pos + m + 1;
                  j = 0;
                  break;
                }
              }
            }
            for (int pos = start; pos < mapData.length; pos++)
              if (mapData[pos] == carriageReturn)
              {
                end = pos - 1;
              }
            // Parse the decimal status code between start and end
            statusCode = 0;
            for (int digitIndex = 0; digitIndex < end - start + 1; digitIndex++) {
              int previous = statusCode;
              int digit = mapData[(start + digitIndex)] - 48;
              int exponent = end - start - digitIndex;
              int multiplier = 0;
              int power = 1;
              if (exponent == 0)
                multiplier = 1;
              else {
                for (int i1 = 0; i1 < exponent; i1++) {
                  multiplier = power *= 10;
                }
              }
              statusCode = previous + digit * multiplier;
            }
            if (payFlag != 0) {
              for (j = 0; j < itemCounts.length; j++) {
                if (itemCounts[j] != statusCode)
                  continue;
                errorMessage = errorMessages[j] + "（状态码：" + statusCode + "）";
                break;
              }
              pageIndex = 3;
            } else {
              if (statusCode == 1300) {
                SaveStore.purchased = 1;

                blankText = "您已购买成功，本次激活扣费10元，请继续游戏。（状态码：1300）";

                SaveStore.save();
              } else if (statusCode == 1301) {
                blankText = "激活成功，本次激活不扣费，请继续游戏。（状态码：1301）";
                SaveStore.save();
              } else
                blankText = "激活成功";
              pageIndex = 2;
              effectsOn = true;
            }
          }
        }
        if (((pageIndex == 0) || (pageIndex == 3) || (pageIndex == 4) || (pageIndex == 2)) && (lastKey == SoftKeys.left))
        {
          pageIndex = 1;
          mapData = null;
          statusCode = 0;
          payFlag = 0;
          if (effectsOn)
            setState(2);

          lastKey = 0;
          return;
        }
        if (((pageIndex == 0) || (pageIndex == 3) || (pageIndex == 4)) && (lastKey == SoftKeys.right))
        {
          GameMidlet.screen.exitGame();
          lastKey = 0; }
      }
      break;
    case 8192:
      if (state != 2) {
        drawHud2(g, state);

        g.setColor(255, 255, 255);

        g.drawString("菜单", super.getWidth() - 50, super.getHeight() - 30, 0);

        break;
      }
    case 4096:
      if ((currentCommand == 40) && (!connected)) {
        exitShown = true;
        connected = true;
        lastKey = 0;
      }
      if (!exitShown) {
        paintMenu(g);
      } else {
        switch (exitStep) {
        case 0:
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, super.getWidth(), super.getHeight());
          g.setColor(255, 0, 0);
          g.fillRect(10, super.getHeight() - 30, 30, 25);
          g.setColor(0, 200, 0);
          g.fillRect(super.getWidth() - 30, super.getHeight() - 30, 25, 25);

          g.setColor(255, 255, 255);
          g.drawString("确认退出", super.getWidth() / 2 - 30, super.getHeight() / 2 - 20, 0);
          g.drawString("是", 15, super.getHeight() - 25, 0);
          g.drawString("否", super.getWidth() - 25, super.getHeight() - 25, 0);

          if (lastKey == SoftKeys.left) {
            exitStep = 1;
            lastKey = 0;
          }
          if (lastKey == SoftKeys.right) {
            exitShown = false;
            connected = false;
            lastKey = 0;
          }
          break;
        case 1:
          g.drawImage(backBufferImage, 0, 0, 0);
          if (lastKey == SoftKeys.left) {
            try {
              ((MIDlet)GameMidlet.instance).platformRequest("http://games.example");
            }
            catch (Exception localException5) {
            }
            GameMidlet.screen.exitGame();
          }
          if (lastKey == SoftKeys.right) {
            GameMidlet.screen.exitGame();
          }
          break;
        default:
          break;
        }
      }
      break;
    default:
      break;
    }

    if ((state != 1) && (state != 5)) {
      if (exitShown) {
        return;
      }
      if (counterBuffer[5] != 0) {
        drawIndicator(g, mode, counterBuffer[5] == 2);
      }
      if (counterBuffer[9] != 0) {
        drawIndicator(g, mode, counterBuffer[9] == 2);
      }
    }
  }

  private void drawIndicator(Graphics g, int mode, boolean alignRight)
  {
    if (animFrame >= 60)
      return;

    // Slide the label in during the first frames and out during the last ones
    int yOffset = gameState[11];
    if (animFrame < 10)
      yOffset = yOffset * (10 - animFrame) / 10;
    else if (animFrame < 50)
      yOffset = 0;
    else if (animFrame < 60) {
      yOffset = yOffset * (animFrame - 50) / 10;
    }

    int idx = alignRight ? 1 : 0;

    int textWidth = measureText(labels2[idx]);
    int x0 = alignRight ? super.getWidth() - textWidth - 2 : 0;

    if (((mode & 0xF000) == 8192) && ((mode & 0xFFF) != 2))
    {
      g.setColor(4478361);
      g.fillRect(x0, 320 - (gameState[11] - yOffset + 1), textWidth + 2, gameState[11] + 2);
    }
    int y0 = 320 + yOffset - gameState[11] - 1;

    drawText(g, labels2[idx], x0 + 1, y0, 0);
  }
}
