package app.adb;

import app.ThrowHelper;
import app.devicestore.DeviceStore;
import dev.tvdebloater.adbprobe.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;

public final class ListingTask implements ResponseParser {
  public final int mode;
  public String path;

  public ListingTask(int mode) {
    this.mode = mode;
  }

  @Override
  public final Object parse(Reader reader) throws IOException {
    return switch (mode) {
      case 0 -> reader.query(path);
      case 1 -> {
        DeviceStore deviceStore = MainActivity.appComponent;
        reader.sendRequest("LIST", path);
        ArrayList<FileEntry> entries = new ArrayList<>();
        String error;
        // Reads DENT records until DONE; FAIL carries an error code.
        while (true) {
          String tag = new String(reader.readBytes(4), StandardCharsets.US_ASCII);
          if (tag.equals("FAIL")) {
            throw reader.failure(
                Reader.intAt(0, reader.readBytes(4)));
          }
          if (tag.equals("DONE")) {
            reader.readBytes(16);
            entries.sort(
                Comparator.comparing(new ItemMapper(19))
                    .thenComparing(
                        new ItemMapper(20), String.CASE_INSENSITIVE_ORDER));
            yield entries;
          }
          if (!tag.equals("DENT")) {
            error = "SYNC_PROTOCOL";
            break;
          }
          byte[] header = reader.readBytes(16);
          int entryMode = Reader.intAt(0, header);
          int nameLength = Reader.intAt(12, header);
          String name = new String(reader.readBytes(nameLength), StandardCharsets.UTF_8);
          if (!name.equals(".")
              && !name.equals("..")
              && !name.contains("/")
              && !name.contains("\u0000")) {
            boolean isDirectory = false;
            if ((entryMode & 61440) == 16384) {
              isDirectory = true;
            }
            entries.add(
                new FileEntry(
                    name,
                    isDirectory,
                    Integer.toUnsignedLong(Reader.intAt(4, header)),
                    entryMode,
                    Integer.toUnsignedLong(Reader.intAt(8, header))));
          }
          if (entries.size() > 20000) {
            error = "DIRECTORY_LIMIT";
            break;
          }
        }
        ThrowHelper.throwIoUnchecked(error);
        yield null;
      }
      case 2 -> {
        DeviceStore deviceStore = MainActivity.appComponent;
        yield reader.query(path);
      }
      case 3 -> reader.query(path);
      case 4 -> reader.query(path);
      default -> reader.query(path);
    };
  }
}
