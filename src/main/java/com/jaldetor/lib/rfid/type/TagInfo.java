package com.jaldetor.lib.rfid.type;

/**
 * 읽혀진 태그의 EPC 정보와 태그의 인벤터리 정보를 관리한다.
 * 
 */
public class TagInfo {
  /**
   * 기본 EPC 번호
   */
  public static String defaultEpc = "0000000000000000000000000000000000000000000000000000000000000000";
  
  /**
   * Every field returns to these values in clear().
   */
  private int tagType = 0;
  private short pc = 0;
  private short crc = 0;
  private String epc = null;
  private int antenna = 0;

  /**
   * Gets the tag type.
   * 
   * @return The tag type.
   */
  public int getTagType() {
    return tagType;
  }

  
  /**
   * Nothing in the class checks or limits the value.
   */
  public void setTagType(int TagType)
  {
    this.tagType = TagType;
  }
  
  /**
   * EPC 번호를 설정한다.<br>
   * 
   * @param epc EPC 번호
   */
  public void setEpc(String epc) {
    this.epc = epc;
  }

  /**
   * CRC 번호를 설정한다.
   * 
   * @param crc CRC 번호
   */
  public void setCrc(short crc) {
    this.crc = crc;
  }

  /**
   * CRC 번호를 반한한다.
   * 
   * @return CRC 번호
   */
  public short getCrc() {
    return crc;
  }

  /**
   * 안테나 번호를 설정한다.
   * 
   * @param antenna 안테나 번호
   */
  public void setAntenna(int antenna) {
    this.antenna = antenna;
  }

  /**
   * PC 번호를 설정한다.
   * 
   * @param pc PC 번호
   */
  public void setPc(short pc) {
    this.pc = pc;
  }

  /**
   * 안테나 번호를 반환하다.
   * 
   * @return  안테나 번호
   */
  public int getAntenna() {
    return antenna;
  }

  /**
   * EPC 번호를 반환한다.
   * 
   * @return EPC 번호
   */
  public String getEpc() {
    return epc;
  }

  /**
   * PC 번호를 반환한다.
   * 
   * @return PC 번호
   */
  public short getPc() {
    return pc;
  }
  
  /**
   * 인스턴스를 초기화 한다.
   */
  public void clear() {
    // Must reset every field listed above, including epc back to null rather than defaultEpc.
    tagType = 0;
    pc = 0;
    crc = 0;
    epc = null;
    antenna = 0;
  }
}
