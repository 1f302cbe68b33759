package com.jaldetor.lib.rfid.type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * 복수의 {@link Criteria} 아이템을 목록으로 관리하기 위한 클래스
 *
 */
public class SelectionCriterias implements Cloneable {

  /**
   * 최대 {@link Criteria} 개수
   */
  public static final int CRITERIA_MAX_COUNT = 8;

  /**
   * Lower bound of the criteria count; no shown code checks against it.
   */
  public static final int CRITERIA_MIN_COUNT = 1;

  /**
   * Mask limit counted in hex digits; 64 digits make 256 bits, which the length checks below use
   * as their ceiling.
   */
  public static final int MASK_LENGTH_MAX_IN_HALF_BYTE = 64;

  /**
   * Insertion order is kept, and toBytes writes the criteria in this order.
   */
  private ArrayList<Criteria> criteriaList = new ArrayList<>();

  /**
   * SelectionCriterias 클래스의 정상 동작 여부 상수 정의.
   */
  public static class Result {

    /**
     * 명령 실행 성공.
     */
    public static final int SUCCESS = 0x0; // 0
    /**
     * Error codes are negative two's-complement ints, so callers can compare against SUCCESS or
     * test for a value below zero.
     */
    public static final int CRITERIA_COUNT_ERROR = 0xFFFFFFFF; // -1
    public static final int BANK_ERROR = 0xFFFFFFFE; // -2
    public static final int ACTION_ERROR = 0xFFFFFFFD; // -3
    public static final int MASK_ERROR = 0xFFFFFFFC; // -4
    public static final int START_POS_ERROR = 0xFFFFFFFB; // -5
    public static final int MASK_LENGTH_BIT_ERROR = 0xFFFFFFFA; // -6
    public static final int TARGET_ERROR = 0xFFFFFFF9; // -7
  }

  public static class Target {

    /**
     * Target codes must lie between INVENTORIED_S0 and SELECTED for makeCriteria to accept them.
     */
    public static final int INVENTORIED_S0 = 0x00;
    public static final int INVENTORIED_S1 = 0x01;
    public static final int INVENTORIED_S2 = 0x02;
    public static final int INVENTORIED_S3 = 0x03;
    public static final int SELECTED = 0x04;
  }

  /**
   * Action<br>
   * 일반적인 Target들은 두개의 State세트를 가집니다. A와 B(A,B)<br>
   * Selected 는 SL 플래그화 state가 SET 되어있거나 SET.
   */
  public static class Action {

    /**
     * 일치->ASLINVA DSLINVB<br>
     * 이외->BSLINVB ASLINVA<br>
     * Selected -> SL0;<br>
     * not-selected -> SL1;
     */
    public static final int ASLINVA_DSLINVB = 0x00;

    /**
     * 일치-> ASLINVA ; 이외-> Nothing<br>
     * Selected-> SL0 ; not-selected-> Nothing
     */
    public static final int ASLINVA_NOTHING = 0x01;

    /**
     * 일치-> Nothing ; 이외-> BSLINVB<br>
     * Selected -> Nothing ; not-selected -> SL1
     */
    public static final int NOTHING_DSLINVB = 0x02;

    /**
     * 일치-> NSLINVS ; 이외-> Nothing<br>
     * Selected -> (!SL) ; not-selected -> nothing
     */
    public static final int NSLINVS_NOTHING = 0x03;

    /**
     * 일치-> BSLINVB ; 이외-> AINVA<br>
     * Selected -> SL1 ; not-selected -> SL0
     */
    public static final int DSLINVB_ASLINVA = 0x04;

    /**
     * 일치->BSLINVB ; 이외->Nothing<br>
     * Selected -> Nothing ; not-selected -> SL 1
     */
    public static final int DSLINVB_NOTHING = 0x05;

    /**
     * 일치-> Nothing ; 이외-> ASLINVA<br>
     * Selected -> Nothing ; not-selected -> SL 0
     */
    public static final int NOTHING_ASLINVA = 0x06;

    /**
     * 일치-> Nothing ; 이외-> NSLINVS<br>
     * Selected -> Nothing ; not-selected -> (!SL)
     */
    public static final int NOTHING_NSLINVS = 0x07;
  }

  /**
   * Bank codes outside FILE_TYPE..USER are rejected by makeCriteria with BANK_ERROR.
   */
  public static class Bank {

    public static final int FILE_TYPE = 0x0;
    public static final int EPC = 0x1;
    public static final int TID = 0x2;
    public static final int USER = 0x3;
  }

  public static class Criteria {

    private int target = 0;
    private int bank = 0;
    private String mask = null;
    private int offset = 0;
    private int length = 0;
    private int action = 0;

    /**
     * Bit length the mask string can express, at 4 bits per character, for example "3000" gives
     * 16.
     */
    private int byteAlignedLength = 0;

    public Criteria(int target, int bank, String mask, int offset, int length, int action) {
      this.target = target;
      this.bank = bank;
      this.mask = mask;
      this.offset = offset;
      this.length = length;
      this.action = action;

      // A null mask gives 0 bits.
      this.byteAlignedLength = null != mask ? mask.length() * 4 : 0;
    }

    public static Criteria parseFrom(byte[] bytes) {
      return parseFrom(bytes, 0);
    }

    /**
     * Record layout: size byte (counting itself), target, bank, offset, length, action, then the
     * mask characters. Returns null when offset is past the end or the declared size is below the
     * header size or overruns the array.
     */
    public static Criteria parseFrom(byte[] bytes, int offset) {
      Criteria criteria = null;
      if (null != bytes && offset < bytes.length) {
        // The size byte is signed, so a stored size of 128 or more reads as negative.
        int size = (int) bytes[offset];
        if (size < 6 || size > bytes.length - offset) {
          return null;
        }

        String value = null;
        // A size of 6 or less means no mask, so the mask stays null.
        if (size > 6) {
          byte[] buf = Arrays.copyOfRange(bytes, offset + 6, offset + size);
          value = new String(buf);
        }

        // Offset and length are each one unsigned byte here, so values above 255 do not survive a
        // toBytes/parseFrom round trip.
        criteria = new Criteria(
            bytes[offset + 1] & 0xFF,
            bytes[offset + 2] & 0xFF,
            value,
            bytes[offset + 3] & 0xFF,
            bytes[offset + 4] & 0xFF,
            bytes[offset + 5] & 0xFF);
      }

      return criteria;
    }

    public final int getAction() {
      return action;
    }

    public final int getBank() {
      return bank;
    }

    public short getByteAlignedLength() {
      return (short) byteAlignedLength;
    }

    public short getLength() {
      return (short) length;
    }

    public final String getMask() {
      return mask;
    }

    public final int getOffset() {
      return offset;
    }

    public final int getTarget() {
      return target;
    }

    /**
     * Same layout that parseFrom reads; the size byte covers the 6 header bytes plus the mask
     * bytes, for example a 4-character mask gives 10.
     */
    public byte[] toBytes() {
      byte[] maskBytes = null;
      int capacity = 6;
      if (null != this.mask) {
        // Uses the platform default charset, the same as the String constructor in parseFrom.
        maskBytes = this.mask.getBytes();
        capacity += maskBytes.length;
      }

      byte[] buf = new byte[capacity];
      int index = 0;
      buf[index++] = (byte) capacity;
      buf[index++] = (byte) target;
      buf[index++] = (byte) bank;
      buf[index++] = (byte) offset;
      buf[index++] = (byte) length;
      buf[index++] = (byte) action;

      if (null != maskBytes) {
        System.arraycopy(maskBytes, 0, buf, 6, maskBytes.length);
      }
      return buf;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Bank: " + String.valueOf(bank) + ", ");
      builder.append("Target: " + String.valueOf(target) + ", ");
      builder.append("Action: " + String.valueOf(action) + ", ");
      builder.append("Offset: " + String.valueOf(offset) + ", ");
      builder.append("Length: " + String.valueOf(length) + ", ");
      builder.append("Mask: " + mask);

      return builder.toString();
    }
  }

  public SelectionCriterias() {
  }

  /**
   * An unparseable position is skipped one byte at a time, so a bad size byte loses only that
   * byte. The index advances by the re-encoded length, which equals the stored size only when the
   * mask encodes to the same bytes. A null array throws.
   */
  public static SelectionCriterias parseFrom(byte[] bytes) {
    SelectionCriterias criterias = new SelectionCriterias();

    int index = 0;
    while (index < bytes.length) {
      Criteria criteria = Criteria.parseFrom(bytes, index);
      if (null != criteria) {
        criterias.add(criteria);
        index += criteria.toBytes().length;
      } else {
        index += 1;
      }
    }

    return criterias;
  }

  /**
   * 지정한 위치에 새로운 {@link Criteria} 아이템을 추가한다.
   *
   * @param index 위치 정보
   * @param criteria 추가할 아이템
   */
  public void add(int index, Criteria criteria) {
    this.criteriaList.add(index, criteria);
  }

  /**
   * 새로운 {@link Criteria} 아이템을 추가한다.
   *
   * @param criteria 추가할 아이템
   */
  public void add(Criteria criteria) {
    this.criteriaList.add(criteria);
  }

  /**
   * 새로운 {@link Criteria} 목록을 추가한다.
   *
   * @param items 목록 아이템
   */
  public void addAll(SelectionCriterias items) {
    // Copies the references only, so both lists share the same Criteria objects.
    this.criteriaList.addAll(items.getCriteria());
  }

  /**
   * 새로운 {@link Criteria} 목록을 추가한다.
   *
   * @param items 목록 아이템
   */
  public void addAll(Collection<Criteria> items) {
    this.criteriaList.addAll(items);
  }

  /**
   * 모든 {@link Criteria} 아이템을 삭제한다.
   */
  public void clear() {
    this.criteriaList.clear();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Object clone() throws CloneNotSupportedException {
    SelectionCriterias cloned = (SelectionCriterias) super.clone();
    // Shallow copy: the list is new but its Criteria objects are shared with the original.
    cloned.criteriaList = (ArrayList<Criteria>)this.criteriaList.clone();

    return cloned;
  }

  /**
   * 지정한 위치에 있는 {@link Criteria} 아이템을 반환한다.
   *
   * @param index 위치 정보
   * @return {@link Criteria} 아이템
   */
  public Criteria getCriteria(int index) {
    if (index >= 0 && index < this.criteriaList.size()) {
      return this.criteriaList.get(index);
    }

    return null;
  }

  /**
   * {@link Criteria} 목록을 반환한다.
   *
   * @return {@link Criteria} 목록
   */
  public ArrayList<Criteria> getCriteria() {
    // Returns the live list, so changes made through it bypass makeCriteria's checks.
    return criteriaList;
  }

  /**
   * An index that is negative or not below the current size appends to the end; any other index
   * inserts before the existing item.
   */
  public int makeCriteria(
      int index, int target, int bank, String mask, int start_pos, int length, int action) {
    if (null == this.criteriaList || this.criteriaList.size() >= CRITERIA_MAX_COUNT) {
      return Result.CRITERIA_COUNT_ERROR;
    }

    if (target < Target.INVENTORIED_S0 || target > Target.SELECTED) {
      return Result.TARGET_ERROR;
    }
    if (bank > Bank.USER || bank < Bank.FILE_TYPE) {
      return Result.BANK_ERROR;
    }

    if (action < Action.ASLINVA_DSLINVB || action > Action.NOTHING_NSLINVS) {
      return Result.ACTION_ERROR;
    }

    // A nonzero bit length needs mask data.
    if ((null == mask || mask.length() == 0) && length > 0) {
      return Result.MASK_ERROR;
    }

    // FILE_TYPE 이외의 뱅크인 경우.
    if (bank != Bank.FILE_TYPE) {
      // Non-FILE_TYPE masks must have an even hex-digit count, at most 64, so they fill whole
      // bytes.
      if (mask != null && (mask.length() > MASK_LENGTH_MAX_IN_HALF_BYTE || ((mask.length() % 2) != 0))) {
        return Result.MASK_ERROR;
      }

      if (null != mask && (length < 0 || length > (MASK_LENGTH_MAX_IN_HALF_BYTE * 4))) {
        return Result.MASK_LENGTH_BIT_ERROR;
      }

      int maxLength = 0;
      if (mask != null) {
        maxLength = mask.length() * 4;
      }
      // The length may not exceed the bits the mask carries, for example "AB" allows up to 8.
      if (length != maxLength && (length > maxLength)) {
        return Result.MASK_ERROR;
      }

      if (start_pos < 0 || start_pos > (MASK_LENGTH_MAX_IN_HALF_BYTE * 4) - length) {
        return Result.START_POS_ERROR;
      }

      // EPC bank selections must start at bit 0x10 or later.
      if (bank == Bank.EPC && start_pos < 0x10) {
        return Result.START_POS_ERROR;
      }

      // Length가 Data보다 길 때
      if (null != mask && length > mask.length() * 4) {
        return Result.MASK_LENGTH_BIT_ERROR;
      }
    } else {
      // FILE_TYPE 뱅크: 2자리 이하의 Mask, 위치 0, 길이 8비트 고정
      if (null == mask || mask.length() == 0 || mask.length() > 2) {
        return Result.MASK_ERROR;
      }
      // FILE_TYPE ignores the caller's position and length and always uses position 0 with 8 bits.
      start_pos = 0;
      length = 8;
    }
    Criteria criteria = new Criteria(target, bank, mask, start_pos, length, action);
    if (index < 0 || index >= this.criteriaList.size()) {
      this.criteriaList.add(criteria);
    } else {
      this.criteriaList.add(index, criteria);
    }

    return Result.SUCCESS;
  }

  /**
   * {@link Criteria} 아이템을 생성해서 목록에 추가한다.
   * @param target 태그의 세션별 상태
   * @param bank 메모리 뱅크
   * @param mask 조건 데이터
   * @param length 조건의 bit길이
   * @param start_pos 조건의 bit위치
   * @param action 조건에 따른 세션별 플래그 변경 작업
   *
   * @return 생성 여부
   */
  public int makeCriteria(
      int target, int bank, String mask, int start_pos, int length, int action) {
    // Always appends to the end of the list.
    return makeCriteria(-1, target, bank, mask, start_pos, length, action);
  }

  /**
   * 지정한 {@link Criteria} 아이템을 삭제한다.
   * @param index 삭제할 아이템의 위치
   *
   */
  public void remove(int index) {
    this.criteriaList.remove(index);
  }

  /**
   * 지정한 {@link Criteria} 아이템을 삭제한다.
   *
   * @param item 삭제할 아이템
   */
  public void remove(Criteria item) {
    this.criteriaList.remove(item);
  }

  /**
   * 지정한 위치의  {@link Criteria} 아이템을 교체한다.
   *
   * @param index 변경할 아이템의 위치
   * @param item 새롭게 변경될 아이템
   */
  public void replace(int index, Criteria item) {
    // List.remove throws on an index out of range, so that case never reaches add.
    if (null != this.criteriaList.remove(index)) {
      this.criteriaList.add(index, item);
    }
  }

  /**
   * 아이템의 개수를 반환한다.
   *
   * @return 아이템의 개수
   */
  public int size() {
    return this.criteriaList.size();
  }

  /**
   * 아이템들을 바이너리 데이터로 변환한다.
   *
   * @return 바이너리 데이터
   */
  public byte[] toBytes() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      for (Criteria item : this.criteriaList) {
        buffer.write(item.toBytes());
      }
    } catch (IOException e) {
      // ByteArrayOutputStream grows in memory, so this branch is only required by the write
      // signature.
      return null;
    }

    return buffer.toByteArray();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (Criteria criteria : this.criteriaList) {
      builder.append(criteria.toString() + " ");
    }

    return builder.toString();
  }
}
