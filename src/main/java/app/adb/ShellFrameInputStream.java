package app.adb;

import app.ThrowHelper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ShellFrameInputStream extends InputStream {
  public int remaining;
  public boolean eof;
  public final AdbInputHelper owner;
  public final DataInputStream frames;

  public ShellFrameInputStream(AdbInputHelper adbInputHelper, InputStream frameSource) {
    super();
    this.owner = adbInputHelper;
    this.frames = new DataInputStream(frameSource);
  }

  @Override
  public final int read() throws IOException {
    byte[] buffer = new byte['\u0001'];
    int n = this.read(buffer, 0, 1);
    if (n < 0) return -1;
    return buffer[0] & 255;
  }

  @Override
  public final int read(byte[] bArray, int off, int len) throws IOException {
    StringBuilder helperOutput = this.owner.helperOutput;
    if (len == 0) {
      return 0;
    }
    int n;
    DataInputStream dataInputStream;
    while (true) {
      n = this.remaining;
      dataInputStream = this.frames;
      if (n != 0) {
        break;
      }
      if (this.eof) {
        return -1;
      }
      // Frame header: one type byte, then a little-endian 32-bit length
      int frameType = dataInputStream.read();
      if (frameType < 0) {
        return -1;
      }
      byte[] sizeBytes = new byte['\u0004'];
      dataInputStream.readFully(sizeBytes);
      long frameSize = 0L;
      for (int byteIndex = 0; byteIndex < 4; byteIndex += 1) {
        frameSize |= ((long) (sizeBytes[byteIndex] & 255)) << byteIndex * 8;
      }
      if (frameSize > 1048576L) {
        ThrowHelper.throwIoUnchecked("ADB_INPUT_SHELL_SIZE");
        return 0;
      }
      if (frameType == 1) {
        this.remaining = (int) frameSize;
        continue;
      }
      if (frameType == 2) {
        byte[] tail = new byte[(int) frameSize];
        dataInputStream.readFully(tail);
        if (helperOutput.length() < 2000) {
          String helperChunk = new String(tail, StandardCharsets.UTF_8);
          helperOutput.append(helperChunk, 0, Math.min(helperChunk.length(), 2000 - helperOutput.length()));
        }
        continue;
      }
      if (frameType == 3 && frameSize == 1L) {
        int exitStatus = dataInputStream.readUnsignedByte();
        this.eof = true;
        if (exitStatus != 0) {
          throw new IOException("ADB_INPUT_UNSUPPORTED: APP_PROCESS_EXIT_" + exitStatus + " " + helperOutput);
        }
        return -1;
      }
      ThrowHelper.throwIoUnchecked("ADB_INPUT_SHELL_CHANNEL");
      return 0;
    }
    int read = dataInputStream.read(bArray, off, Math.min(len, n));
    if (read < 0) throw new EOFException("ADB_INPUT_SHELL_TRUNCATED");
    this.remaining -= read;
    return read;
  }
}
