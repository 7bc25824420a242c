/*
 * Decodes a WBXML byte stream into calls on an IWbXmlEvent: parse reads the header and string
 * table and picks the starting code page, then process pulls tokens one at a time and reports
 * element starts, element ends, strings and opaque bytes. Open elements with content sit on a tag
 * stack so that an END byte can be matched to its element, and code-page switches are kept on a
 * second stack together with the tag depth at which each page began. The counter _pos and the
 * declared size _size limit how much opaque data is taken from the current input, and data cut
 * short this way is finished by later calls to resume with a new buffer. All parser state,
 * including both stacks, stays in place between parse, process and resume calls.
 */
package com.dalvato.sync.client.engine.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

public class WbXmlParser {

  /**
   * Global token bytes that getNextToken and getNextTag branch on: STR_I, STR_T and OPAQUE
   * introduce data, END closes an element or an attribute list, and SWITCH_PAGE changes the code
   * page.
   */
  public static final byte SWITCH_PAGE = (byte) 0x0;
  public static final byte END = (byte) 0x1;
  public static final byte ENTITY  = (byte) 0x2;
  public static final byte STR_I = (byte) 0x3;
  public static final byte LITERAL = (byte) 0x4;
  public static final byte EXT_I_0 = (byte) 0x40; // 64
  public static final byte EXT_I_1 = (byte) 0x41; // 65
  public static final byte EXT_I_2 = (byte) 0x42; // 66
  public static final byte EXT_T_0 = (byte) 0x80;  // 128
  public static final byte EXT_T_1 = (byte) 0x81;  // 129
  public static final byte EXT_T_2 = (byte) 0x82;  // 130
  public static final byte STR_T = (byte) 0x83;  // 131
  public static final byte EXT_0 = (byte) 0xC0; // 192
  public static final byte EXT_1 = (byte) 0xC1; // 193
  public static final byte EXT_2 = (byte) 0xC2; // 194
  public static final byte OPAQUE = (byte) 0xC3; // 195

  /**
   * TERM_STR has the same zero value as SWITCH_PAGE, so inside the attribute value loop a zero
   * byte is handled by the SWITCH_PAGE case.
   */
  public static final byte TERM_STR = (byte) 0x0;
  public static final byte UNKNOWN_PUBLIC_IDENTIFIER = (byte) 0x1;

  protected IWbXmlEvent _wbxmlEvent;
  /**
   * Length of opaque data that did not fit in the current input, as set by the getBytes methods;
   * -1 means the last opaque item was read whole.
   */
  protected int _sizeData;
  /**
   * Maps the byte offset of each string in the header's string table to that string; parse fills
   * it, and STR_T and LITERAL references read from it.
   */
  protected HashMap _stringTable;
  protected InputStream _dataInput;
  /**
   * Bytes consumed since the last parseBuffer, parseStream or resume(byte[]) call; _size minus
   * this gives the bytes left, which caps opaque reads.
   */
  protected int _pos;
  protected int _size;
  protected int _charset;
  protected int _publicIdentifierIndex;
  protected int _publicIdentifier;
  protected byte _version;
  /**
   * Open elements with content, pushed in getNextTag and popped when their END byte arrives.
   */
  protected Stack _stackTag;
  /**
   * Code pages left behind by a SWITCH_PAGE, so that switching back to the page on top restores
   * it.
   */
  protected Stack _stackExtension;
  protected Tag _currentTag;
  /**
   * Stream returned by the last startElement callback; when it is not null, getBytes writes opaque
   * data into it instead of returning an array.
   */
  protected TOutputStream _outputStream;
  protected Extension _currentExtension;
  protected TWbXmlExtension _wbxmlExtension;

  public static class WbXmlVersions {
    public static final int VERSION11 = 1;
  }

  public WbXmlParser(IWbXmlEvent a_WbXmlEvent, TWbXmlExtension a_WbxmlExtension) {
    _wbxmlEvent = a_WbXmlEvent;
    _stringTable = new HashMap();
    _stackTag = new Stack();
    _stackExtension = new Stack();
    _currentExtension = new Extension();
    _wbxmlExtension = a_WbxmlExtension;
  }


  public void setWbXmlEvent(IWbXmlEvent a_WbXmlEvent) {
    _wbxmlEvent = a_WbXmlEvent;
  }

  /**
   * Turns a tag byte into a Tag: END pops the innermost open tag and flags it as ended; otherwise
   * the low six bits give the tag id, bit 0x80 means attributes follow and bit 0x40 means content
   * follows, so the tag is pushed to wait for its END. Example: 0x45 gives id 5, with content and
   * no attributes.
   */
  private Tag getNextTag(byte a_HeaderTag) throws IOException {
    Tag tag = null;
    if (a_HeaderTag == END) {
      tag = (Tag) _stackTag.pop();
      tag.end = true;
    } else {
      tag = new Tag();
      tag.extension = _currentExtension.id;
      tag.tagId = (byte) (a_HeaderTag & (byte) 0x3F);
      if ((a_HeaderTag & (byte) 0x80) != 0) {
        tag.hasAttribute = true;
      }
      if ((a_HeaderTag & (byte) 0x40) != 0) {
        // The page position is compared before the push, so a tag is flagged as a page root only
        // when it opens at the depth where the current page became active.
        if (_currentExtension.position == _stackTag.size()) {
          tag.rootExtension = true;
        }
        tag.hasContent = true;
        _stackTag.push(tag);
      }
      if (tag.hasAttribute == true) {
        byte value = getByte();
        // Each pass reads one attribute start, keyed by a string-table name after LITERAL or by
        // its own byte otherwise, then consumes value bytes until one is not a value token; that
        // byte is either END or the start of the next attribute.
        while (value != END) {
          // Skip code page switches: the page byte is ignored.
          while (value == SWITCH_PAGE) {
            value = getByte();
            value = getByte();
          }
          Attribute attrib = new Attribute();
          if (value == LITERAL) {
            attrib.key = (String) _stringTable.get(new Integer(getInteger()));
          } else {
            attrib.id = (int) value;
          }
          // The value loop accepts bytes above 128 and the inline, table, entity and extension
          // tokens; only STR_I stores a value, and STR_T or the extension tokens consume no
          // operand here.
          value = getByte();
          while (((value & 0xFF) > 128)
              || (value == TERM_STR)
              || (value == ENTITY)
              || (value == STR_I)
              || (value == STR_T)
              || (value >= EXT_I_0 && value <= EXT_I_2)
              || (value >= EXT_T_0 && value <= EXT_T_2)) {
            switch (value) {
            case SWITCH_PAGE: {
              getByte();
              break;
            }
            case ENTITY: {
              getInteger();
              break;
            }
            case STR_I: {
              attrib.value = getString();
              break;
            }
            case EXT_T_0:
            case EXT_T_1:
            case EXT_T_2:
            case STR_T:
            case EXT_0:
            case EXT_1:
            case EXT_2:
            case OPAQUE:
            case EXT_I_0:
            case EXT_I_1:
            case EXT_I_2:  {
              break;
            }
            default : {
              // Masking off the top bit and subtracting 5 gives -1 only when the low seven bits
              // equal 4, as for 0x84, whose following multi-byte integer is then read and dropped.
              value = (byte) ((value & (byte) 0x7F) - 0x5);
              if (value == -1) {
                getInteger();
              }
            }
            }
            value = getByte();
          }
          // Attributes with a byte id are keyed by that Integer and LITERAL ones by their name, so
          // a repeated key replaces the earlier attribute.
          tag.attributes.put(attrib.id != null ? (Object) attrib.id : attrib.key, attrib);
        }
      }
    }
    return tag;
  }

  /**
   * Every caller expects more data at this point, so reaching the end of input is treated as an
   * error rather than returned as -1.
   */
  private byte getByte() throws IOException {
    _pos++;
    int value = _dataInput.read();
    if (value == -1) {
      throw new IOException("Unexpected end of wbxml data.");
    }
    return (byte) value;
  }

  /** Reads a multi-byte integer (7 bits per byte, high bit as continuation flag). */
  private int getInteger() throws IOException {
    int toRet = 0;
    int value = 0;
    do {
      _pos++;
      value = _dataInput.read();
      if (value == -1) {
        throw new IOException("Unexpected end of wbxml data.");
      }
      // Example: the bytes 0x81 0x20 give (1 << 7) | 0x20 = 160, while a first byte below 0x80 is
      // a complete one-byte value.
      toRet = (toRet << 7) | (value & 0x7F);
    } while ((value & 0x80) != 0);
    return toRet;
  }

  /**
   * Reads an inline string up to its zero terminator, which is consumed but not kept, and decodes
   * the collected bytes as UTF-8.
   */
  private String getString() throws IOException {
    ByteArrayOutputStream buffStr = new ByteArrayOutputStream();
    int value = 0;
    do {
      _pos++;
      value = _dataInput.read();
      if (value == -1) {
        throw new IOException("Unexpected end of wbxml data.");
      }
      if (value != TERM_STR) {
        buffStr.write(value);
      }
    } while (value != TERM_STR);
    return new String(buffStr.toByteArray(), "UTF-8");
  }

  /**
   * Resolves an STR_T reference: the integer is a byte offset into the string table, and an offset
   * at which no stored string starts yields null.
   */
  private String getString(int a_Integer) {
    if (_stringTable == null) {
      return null;
    }
    return (String) _stringTable.get(Integer.valueOf(a_Integer));
  }

  /**
   * Reads opaque data. When an output stream is set, the data is written to it
   * and null is returned. If the data exceeds the available size, _sizeData holds
   * the full length (with a stream, the length still to come), otherwise -1.
   */
  private byte[] getBytes() throws IOException {
    byte[] bytesData = null;
    int len = getInteger();
    if (len < 0) {
      throw new IOException("Invalid data received in wbxml.");
    }
    // Example: with _size 100, _pos 40 and len 150, only 60 bytes are read from this input and
    // _sizeData is set to 150.
    if (len > _size - _pos) {
      _sizeData = len;
      len = (_size - _pos);
    } else {
      _sizeData = -1;
    }
    if (_outputStream != null) {
      long totalRead = 0;
      int bytesRead = 0;
      // Data is copied in chunks of at most 5000 bytes; for len 12000 the reads ask for 5000, 5000
      // and then 2000, and a short read only shrinks the next request.
      int size = 5000;
      if (len <= size) {
        size = len;
      }
      byte[] bytes = new byte[size];
      do {
        bytesRead = _dataInput.read(bytes, 0, size);
        totalRead += bytesRead;
        _outputStream.currentSize += bytesRead;
        // Bytes that would push currentSize past totalSize count as read from the input but are
        // not written, so the output never receives more than its declared total.
        if (_outputStream.currentSize > _outputStream.totalSize) {
          bytesRead -= (int) (_outputStream.currentSize - _outputStream.totalSize);
          _outputStream.currentSize = _outputStream.totalSize;
        }
        _outputStream.outputStream.write(bytes, 0, bytesRead);
        _pos += bytesRead;
        if (totalRead < len) {
          if (len - totalRead > bytes.length) {
            size = bytes.length;
          } else {
            size = (int) (len - totalRead);
          }
        }
      } while (totalRead < len);
      if (_sizeData != -1) {
        _sizeData -= len;
      }
    } else {
      // Without an output stream the bytes go through getByte, so running out of input raises
      // IOException instead of returning a short array.
      bytesData = new byte[len];
      for (int i = 0; i < len; i++) {
        bytesData[i] = getByte();
      }
    }
    return bytesData;
  }

  /**
   * Reads the rest of an opaque item split across buffers: a_Len is the length still owed, capped
   * at what the new buffer holds, and _sizeData keeps a_Len when more remains or becomes -1 when
   * this buffer completes the item.
   */
  private byte[] getBytes(int a_Len) throws IOException {
    int dataLen = a_Len;
        if (dataLen > _size - _pos) {
          dataLen = (_size - _pos);
          _sizeData = a_Len;
        } else {
          _sizeData = -1;
        }
        byte[] bytesData = new byte[dataLen];
        for (int i = 0; i < dataLen; i++) {
          bytesData[i] = getByte();
        }
    return bytesData;
  }

  private Token getNextToken() throws IOException {
    Token token = new Token();
    byte value = getByte();
    if (value == STR_I) {
      token.type = Token.STRING_DATA;
      token.stringData = getString();
    } else if (value == STR_T) {
      token.type = Token.STRING_DATA;
      token.stringData = getString(getInteger());
    } else if (value == OPAQUE) {
      token.type = Token.BYTES_DATA;
      token.bytesData = getBytes();
    } else {
      // A SWITCH_PAGE byte is followed by the page number and then by the tag byte itself, so two
      // more bytes are read before getNextTag runs.
      if (value == SWITCH_PAGE) {
        byte extId = getByte();
        // wbxml extension change page.
        if (extId != _currentExtension.id) {
          // Switching to the page on top of the stack counts as a return and pops it; any other
          // page is pushed as a new level starting at the current tag depth, and the most recently
          // read tag is marked as having opened it.
          if (_stackExtension.size() != 0
              && ((Extension) _stackExtension.peek()).id == extId) {
            _currentExtension = (Extension) _stackExtension.pop();
          } else {
            _stackExtension.push(_currentExtension);
            _currentExtension = new Extension(extId, _stackTag.size());
            if (_currentTag != null) {
              _currentTag.pushExtension = true;
            }
          }
        }
        value = getByte();
      }
      token.type = Token.TAG;
      token.tag = getNextTag(value);
      _currentTag = token.tag;
    }
    return token;
  }

  /**
   * A token of one of three kinds; only the field that matches type is filled in.
   */
  static class Token {
    public static final int TAG = 0;
    public static final int STRING_DATA = 1;
    public static final int BYTES_DATA = 2;
    public int type;
    public Tag tag;
    public String stringData;
    public byte[] bytesData;
  }

  private static class Tag {
    public boolean end;
    public boolean hasAttribute;
    public boolean hasContent;
    public boolean pushExtension;
    public boolean rootExtension;
    public Hashtable attributes;
    public int extension;
    public int tagId;
    public Tag() {
      attributes = new Hashtable();
    }
  }

  public static class Attribute {
    public String key;
    public Integer id;
    public String value;
  }

  /**
   * A code page id and the tag stack depth at which it became active; the default is page 0 at
   * depth 0.
   */
  private static class Extension {
    public int id;
    public int position;

    public Extension() {
      id = 0;
      position = 0;
    }

    public Extension(int a_ExtensionId, int a_StackSize) {
      id = a_ExtensionId;
      position = a_StackSize;
    }
  }

  /**
   * The header is read in order: version, public identifier, a string-table index only when the
   * identifier is 0, charset, and string-table length. The starting page comes from the configured
   * extension identifier or else from a SyncML or DevInf public identifier in the string table,
   * and data with neither is rejected.
   */
  private void parse(InputStream a_StreamData) throws IOException {
    // Cleared first so that a header which selects no page ends in the IOException below.
    _currentExtension = null;
    _dataInput = a_StreamData;
    _version = getByte();
    _publicIdentifier = getInteger();
    if (_publicIdentifier == 0) {
      _publicIdentifierIndex = getInteger();
    }
    _charset = getInteger();
    int stringTableLen = getInteger();
    if (stringTableLen < 0 || stringTableLen > _size - _pos) {
      throw new IOException("Invalid data received in wbxml.");
    }
    // Wbxml file with specific IdIdentifier.
    if ((_publicIdentifier > 0) && (_publicIdentifier == _wbxmlExtension.IdIdentifier)) {
      _currentExtension = new Extension(_wbxmlExtension.Extension, 0);
    }
    if (stringTableLen > 0) {
      byte[] bytes = new byte[stringTableLen];
      new DataInputStream(_dataInput).readFully(bytes);
      _pos += stringTableLen;
      StringBuffer buff = new StringBuffer(stringTableLen);
      int oldPos = 0;
      // Splits the table at zero bytes and stores each string under its start offset; for the
      // bytes "ab", 0, "cd", 0 the keys are 0 and 3, and buff only tracks whether a string is in
      // progress.
      for (int i = 0; i < stringTableLen; i++) {
        if (bytes[i] == 0) {
          if (buff.length() > 0) {
            _stringTable.put(new Integer(oldPos), new String(bytes, oldPos, i - oldPos, "UTF-8"));
            buff = new StringBuffer(stringTableLen);
          }
        } else {
          if (buff.length() == 0) {
            oldPos = i;
          }
          buff.append((char) bytes[i]);
        }
      }
      if (buff.length() > 0) {
        _stringTable.put(new Integer(oldPos), new String(bytes, oldPos, stringTableLen - oldPos, "UTF-8"));
      }
      // Public identifier given as a string table reference.
      if (_publicIdentifier == 0 && _stringTable.size() > 0 && _currentExtension == null) {
        String publicId = (String) _stringTable.get(new Integer(_publicIdentifierIndex));
        if (publicId.equalsIgnoreCase("-//SYNCML//DTD SyncML 1.2//EN")) {
          _currentExtension = new Extension(SYNCMLENUM.PAGE_SYNCML, 0);
        } else if (publicId.equalsIgnoreCase("-//SYNCML//DTD DevInf 1.2//EN")) {
          _currentExtension = new Extension(SYNCMLENUM.PAGE_DEVINF, 0);
        }
      }
    }
    if (_currentExtension == null) {
      throw new IOException("Invalid data received in wbxml.");
    }
    process();
  }

  private void process() throws IOException {
    boolean suspend = false;
    Token token = null;
    // Runs until the input reports no available bytes or suspend is set; for a
    // ByteArrayInputStream, available() is the count of unread bytes.
    while (_dataInput.available() > 0 && !suspend) {
      token = getNextToken();
      switch (token.type) {
      case Token.TAG: {
        if (token.tag.end) {
          _wbxmlEvent.endElement(token.tag.extension, token.tag.tagId);
        } else {
          // The stream returned here becomes the target for opaque data read after this element
          // starts.
          _outputStream = _wbxmlEvent.startElement(token.tag.extension, token.tag.rootExtension,
              token.tag.tagId,
              token.tag.attributes);
          // An element without content has no END byte, so its end is reported at once.
          if (!token.tag.hasContent) {
            _wbxmlEvent.endElement(token.tag.extension, token.tag.tagId);
          }
        }
        break;
      }
      case Token.STRING_DATA: {
        // dataElement returns true if parsing must be suspended.
        suspend = _wbxmlEvent.dataElement(token.stringData);
        break;
      }
      case Token.BYTES_DATA: {
        if (_sizeData == -1) {
          _wbxmlEvent.dataElement(token.bytesData);
        } else {
          // Split data is reported with the length still owed; in the stream case getBytes has
          // already reduced _sizeData and returned null, so nothing more is subtracted.
          _wbxmlEvent.dataElement(token.bytesData, _sizeData);
          _sizeData -= token.bytesData != null ? token.bytesData.length : 0;
        }
        break;
      }
      }
    }
  }

  /**
   * Only the first a_Size bytes of the buffer are parsed, and _size caps opaque reads at that
   * length.
   */
  public void parseBuffer(byte[] a_DataBuffer, int a_Size) throws IOException {
    _size = a_Size;
    _pos = 0;
    parse(new ByteArrayInputStream(a_DataBuffer, 0, a_Size));
  }

  public void parseStream(InputStream a_DataStream, int a_Size) throws IOException {
    _size = a_Size;
    _pos = 0;
    parse(a_DataStream);
  }

  /**
   * Continues from the same input after a suspension, with the tag and page stacks as they were
   * left.
   */
  public void resume() throws IOException {
    process();
  }

  /**
   * Supplies the next buffer for opaque data cut short earlier, so _sizeData must hold the length
   * still owed; when this buffer completes the item, its remaining bytes are parsed as tokens,
   * otherwise the chunk is reported and another resume(byte[]) call is needed.
   */
  public void resume(byte[] a_SourceBuffer) throws IOException {
    _size = a_SourceBuffer.length;
    // reset position.
    _pos = 0;
    _dataInput = new ByteArrayInputStream(a_SourceBuffer);
    byte[] dataByte = getBytes(_sizeData);
    if (_sizeData == -1) {
      _wbxmlEvent.dataElement(dataByte);
      process();
    } else {
      _wbxmlEvent.dataElement(dataByte, _sizeData);
      _sizeData -= dataByte.length;
    }
  }
}
