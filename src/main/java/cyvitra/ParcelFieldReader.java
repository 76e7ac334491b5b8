package cyvitra;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Helper class to read fields from a parcel. */
public class ParcelFieldReader {
  /**
   * Thrown when a parcel does not have the expected layout. The message includes the current
   * position and size of the parcel.
   */
  public static class ParcelReadException extends RuntimeException {
    public ParcelReadException(@RecentlyNonNull String message, @RecentlyNonNull Parcel parcel) {
      super(
          new StringBuilder(41 + String.valueOf(message).length())
              .append(message)
              .append(" Parcel: pos=")
              .append(parcel.dataPosition())
              .append(" size=")
              .append(parcel.dataSize())
              .toString());
    }
  }
  /**
   * Verifies that the current position in the parcel is {@code endPosition}, throwing if not. Use
   * this paired with {@link #readObjectEnd(Parcel)} after reading all fields you expect from a
   * parcelable object.
   */
  public static void enforceFullyRead(@RecentlyNonNull Parcel parcel, int endPosition) {
    if (parcel.dataPosition() != endPosition) {
      throw new ParcelReadException("Overread allowed size end=" + endPosition, parcel);
    }
  }

  /**
   * Reads an object header, validating the object type, and returns the end position of the
   * object. Use {@link #enforceFullyRead(Parcel, int)} at the end to verify all fields were read.
   */
  public static int readObjectEnd(@RecentlyNonNull Parcel parcel) {
    int headerValue = readHeaderValue(parcel);
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (extractObjectType(headerValue) != 20293) {
      throw new ParcelReadException(
          "Expected object header. Got 0x" + Integer.toHexString(headerValue), parcel);
    }
    int end = size + start;
    if (end < start || end > parcel.dataSize()) {
      throw new ParcelReadException(
          "Size read is invalid start=" + start + " end=" + end, parcel);
    }
    return end;
  }

  /** Reads a parcelable object using the specified creator. */
  @RecentlyNonNull
  public static <T extends Parcelable> T
      readParcelable(@RecentlyNonNull Parcel parcel, int headerValue, @RecentlyNonNull Parcelable.Creator<T> creator) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    T createdObject = creator.createFromParcel(parcel);
    parcel.setDataPosition(start + size);
    return createdObject;
  }

  /** Reads a list of arbitrary objects. */
  public static void readList(
      @RecentlyNonNull Parcel parcel, int headerValue,
      @RecentlyNonNull List list, @RecentlyNonNull ClassLoader loader) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return;
    }
    parcel.readList(list, loader);
    parcel.setDataPosition(start + size);
  }

  /** Reads a list of parcelable objects using the specified creator. */
  @RecentlyNonNull
  public static <T> ArrayList<T>
      readTypedList(
          @RecentlyNonNull Parcel parcel, int headerValue,
          @RecentlyNonNull Parcelable.Creator<T> creator) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    ArrayList<T> list = parcel.createTypedArrayList(creator);
    parcel.setDataPosition(start + size);
    return list;
  }

  /** Reads an array of parcelable objects using the specified creator. */
  @RecentlyNonNull
  public static <T> T[]
      readTypedArray(
          @RecentlyNonNull Parcel parcel, int headerValue,
          @RecentlyNonNull Parcelable.Creator<T> creator) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    T[] array = parcel.createTypedArray(creator);
    parcel.setDataPosition(start + size);
    return array;
  }

  /** Reads a string list. */
  @RecentlyNonNull
  public static ArrayList<String>
      readStringArrayList(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    ArrayList<String> list = parcel.createStringArrayList();
    parcel.setDataPosition(start + size);
    return list;
  }

  /** Reads an arbitrary-size signed integer. */
  @RecentlyNonNull
  public static BigInteger readBigInteger(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    byte[] bytes = parcel.createByteArray();
    parcel.setDataPosition(start + size);
    return new BigInteger(bytes);
  }

  /** Reads an arbitrary-size signed decimal. */
  @RecentlyNonNull
  public static BigDecimal readBigDecimal(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    byte[] bytes = parcel.createByteArray();
    int scale = parcel.readInt();
    parcel.setDataPosition(start + size);
    return new BigDecimal(new BigInteger(bytes), scale);
  }

  /** Reads an array of arbitrary-size signed integer. */
  @RecentlyNonNull
  public static BigInteger[]
      readBigIntegerArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    int count = readArrayCount(parcel);
    BigInteger[] values = new BigInteger[count];
    for (int i = 0; i < count; i++) {
      values[i] = new BigInteger(parcel.createByteArray());
    }
    parcel.setDataPosition(start + size);
    return values;
  }

  /** Reads an array of arbitrary-size signed decimal. */
  @RecentlyNonNull
  public static BigDecimal[]
      readBigDecimalArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    int count = readArrayCount(parcel);
    BigDecimal[] values = new BigDecimal[count];
    for (int i = 0; i < count; i++) {
      byte[] bytes = parcel.createByteArray();
      int scale = parcel.readInt();
      values[i] = new BigDecimal(new BigInteger(bytes), scale);
    }
    parcel.setDataPosition(start + size);
    return values;
  }

  /** Copies the raw bytes of a field into a new parcel without unmarshalling them. */
  @RecentlyNonNull
  public static Parcel readParcel(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    Parcel result = Parcel.obtain();
    result.appendFrom(parcel, start, size);
    parcel.setDataPosition(start + size);
    return result;
  }

  /** Reads a strong binder. */
  @RecentlyNonNull
  public static IBinder readStrongBinder(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    IBinder value = parcel.readStrongBinder();
    parcel.setDataPosition(start + size);
    return value;
  }

  /**
   * Reads a Boolean which may be null. If this field exists in the parcel, and is non-zero size, it
   * should contain a 32-bit integer value.
   */
  @RecentlyNonNull
  public static Boolean
      readBooleanObject(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    if (size == 0) {
      return null;
    }
    enforceSizeEquals(parcel, headerValue, size, 4);
    return Boolean.valueOf(parcel.readInt() != 0);
  }

  /**
   * Reads a Long which may be null. If this field exists in the parcel, and is non-zero size, it
   * should contain a 64-bit long value.
   */
  @RecentlyNonNull
  public static Long readLongObject(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    if (size == 0) {
      return null;
    }
    enforceSizeEquals(parcel, headerValue, size, 8);
    return Long.valueOf(parcel.readLong());
  }

  /**
   * Reads a Float which may be null. If this field exists in the parcel, and is non-zero size, it
   * should contain a 32-bit float value.
   */
  @RecentlyNonNull
  public static Float readFloatObject(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    if (size == 0) {
      return null;
    }
    enforceSizeEquals(parcel, headerValue, size, 4);
    return Float.valueOf(parcel.readFloat());
  }

  /**
   * Reads a Double which may be null. If this field exists in the parcel, and is non-zero size, it
   * should contain a 64 bit double value.
   */
  @RecentlyNonNull
  public static Double readDoubleObject(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    if (size == 0) {
      return null;
    }
    enforceSizeEquals(parcel, headerValue, size, 8);
    return Double.valueOf(parcel.readDouble());
  }

  /**
   * Reads an Integer which may be null. If this field exists in the parcel, and is non-zero size, it
   * should contain a 32 bit integer value.
   */
  @RecentlyNonNull
  public static Integer readIntegerObject(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    if (size == 0) {
      return null;
    }
    enforceSizeEquals(parcel, headerValue, size, 4);
    return Integer.valueOf(parcel.readInt());
  }

  /** Reads a string value. */
  @RecentlyNonNull
  public static String readString(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    String value = parcel.readString();
    parcel.setDataPosition(start + size);
    return value;
  }

  /** Reads a bundle object. */
  @RecentlyNonNull
  public static Bundle readBundle(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    Bundle value = parcel.readBundle();
    parcel.setDataPosition(start + size);
    return value;
  }

  /** Reads a byte value. */
  public static byte readByte(@RecentlyNonNull Parcel parcel, int headerValue) {
    enforceSize(parcel, headerValue, 4);
    return (byte) parcel.readInt();
  }

  /** Reads a short value. */
  public static short readShort(@RecentlyNonNull Parcel parcel, int headerValue) {
    enforceSize(parcel, headerValue, 4);
    return (short) parcel.readInt();
  }

  /** Reads an integer value. */
  public static int readIntChecked(@RecentlyNonNull Parcel parcel, int headerValue) {
    enforceSize(parcel, headerValue, 4);
    return parcel.readInt();
  }

  /** Reads a long value. */
  public static long readLong(@RecentlyNonNull Parcel parcel, int headerValue) {
    enforceSize(parcel, headerValue, 8);
    return parcel.readLong();
  }

  /** Reads a float value. */
  public static float readFloat(@RecentlyNonNull Parcel parcel, int headerValue) {
    enforceSize(parcel, headerValue, 4);
    return parcel.readFloat();
  }

  /** Reads a double value. */
  public static double readDouble(@RecentlyNonNull Parcel parcel, int headerValue) {
    enforceSize(parcel, headerValue, 8);
    return parcel.readDouble();
  }

  /** Reads a boolean value. */
  public static boolean readBoolean(@RecentlyNonNull Parcel parcel, int headerValue) {
    enforceSize(parcel, headerValue, 4);
    return parcel.readInt() != 0;
  }

  /** Reads a boolean array value. */
  @RecentlyNonNull
  public static boolean[] readBooleanArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    boolean[] array = parcel.createBooleanArray();
    parcel.setDataPosition(start + size);
    return array;
  }

  /** Reads a byte array value. */
  @RecentlyNonNull
  public static byte[] readByteArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    byte[] array = parcel.createByteArray();
    parcel.setDataPosition(start + size);
    return array;
  }

  /** Reads a string array value. */
  @RecentlyNonNull
  public static String[] readStringArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    String[] array = parcel.createStringArray();
    parcel.setDataPosition(start + size);
    return array;
  }

  /** Reads an int array value. */
  @RecentlyNonNull
  public static int[] readIntArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    int[] array = parcel.createIntArray();
    parcel.setDataPosition(start + size);
    return array;
  }

  /** Reads a long array value. */
  @RecentlyNonNull
  public static long[] readLongArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    long[] array = parcel.createLongArray();
    parcel.setDataPosition(start + size);
    return array;
  }

  /** Reads a float array value. */
  @RecentlyNonNull
  public static float[] readFloatArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    float[] array = parcel.createFloatArray();
    parcel.setDataPosition(start + size);
    return array;
  }

  /** Reads a double array value. */
  @RecentlyNonNull
  public static double[] readDoubleArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    double[] array = parcel.createDoubleArray();
    parcel.setDataPosition(start + size);
    return array;
  }

  /** Skips a field in the parcel. */
  public static void skipField(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    parcel.setDataPosition(parcel.dataPosition() + size);
  }

  /**
   * Extracts the field type from the lower 16 bits of the header. Does not read any bytes from the
   * parcel.
   */
  public static int extractObjectType(int headerValue) {
    return (char) headerValue;
  }

  /** Reads one integer from the parcel for use as a field header. */
  public static int readHeaderValue(@RecentlyNonNull Parcel parcel) {
    return parcel.readInt();
  }

  /**
   * Get the size field out of a header that was previously read. If the upper 16 bits are all set,
   * the size follows as a separate integer in the parcel.
   */
  public static int textColor(@RecentlyNonNull Parcel parcel, int headerValue) {
    if ((headerValue & -65536) != -65536) {
      return (headerValue >> 16) & 0xFFFF;
    }

    return parcel.readInt();
  }

  /** Reads a Parcel Array. */
  @RecentlyNonNull
  public static Parcel[] readParcelArray(@RecentlyNonNull Parcel parcel, int headerValue) {
    int size = textColor(parcel, headerValue);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }

    int count = readArrayCount(parcel);
    Parcel[] array = new Parcel[count];
    for (int i = 0; i < count; i++) {
      int itemSize = parcel.readInt();
      if (itemSize != 0) {
        int itemStart = parcel.dataPosition();
        Parcel item = Parcel.obtain();
        item.appendFrom(parcel, itemStart, itemSize);
        array[i] = item;
        parcel.setDataPosition(itemStart + itemSize);
      } else {
        array[i] = null;
      }
    }
    parcel.setDataPosition(start + size);
    return array;
  }

  /**
   * Reads an element count and checks that it is not negative and that the remaining data can hold
   * that many elements of at least four bytes each.
   */
  private static int readArrayCount(@RecentlyNonNull Parcel parcel) {
    int count = parcel.readInt();
    if (count < 0 || count > parcel.dataAvail() / 4) {
      throw new ParcelReadException("Invalid array count " + count, parcel);
    }
    return count;
  }

  /** Reads the size of a field and checks that it matches the expected size. */
  private static void enforceSize(@RecentlyNonNull Parcel parcel, int headerValue, int size) {
    int fieldSize = textColor(parcel, headerValue);
    if (fieldSize != size) {
      throw new ParcelReadException(
          "Expected size " + size + " got " + fieldSize + " (0x" + Integer.toHexString(fieldSize) + ")", parcel);
    }
  }

  /** Checks that an already read field size matches the expected size. */
  private static void enforceSizeEquals(@RecentlyNonNull Parcel parcel, int headerValue, int fieldSize, int size) {
    if (fieldSize != size) {
      throw new ParcelReadException(
          "Expected size " + size + " got " + fieldSize + " (0x" + Integer.toHexString(fieldSize) + ")", parcel);
    }
  }
}
