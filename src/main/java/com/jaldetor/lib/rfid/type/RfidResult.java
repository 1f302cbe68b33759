/*
 * Defines integer result codes and turns them into text: non-negative values 0..14 are MAC result
 * codes and negative values are library-defined. Two translators map raw device error numbers onto
 * these codes, and getErrorMessage renders any code as a message.
 */
package com.jaldetor.lib.rfid.type;

public class RfidResult {

    /**
     * Not final, so any code can reassign it, and the change is shared by every caller in the
     * process.
     */
    public static String ERROR_STR = "Error";

    /* MAC Result Code */
    public static final int SUCCESS = 0;

    public static final int HANDLE_MISMATCH_ERROR = 1;
    public static final int CRC_ERROR_ON_TAG_RESPONSE = 2;

    public static final int NO_TAG_REPLY = 3;
    public static final int INVALID_PASSWORD = 4;
    public static final int ZERO_KILL_PASSWORD = 5;
    public static final int TAG_LOST = 6;

    public static final int COMMAND_FORMAT_ERROR = 7;
    public static final int READ_COUNT_INVALID = 8;

    public static final int OUT_OF_RETRIES = 9;
    public static final int OPERATION_FAILED = 10;
    public static final int INVALID_MEMORY = 11;
    public static final int MEMORY_LOCKED = 12;
    public static final int INSUFFICIENT_POWER = 13;
    public static final int NONSPECIFIC_ERROR = 14;


    /* Library Defined Code */
    public static final int OTHER_ERROR = -1;

    public static final int BUFFER_SIZE_ERROR = -2;
    public static final int ARGUMENT_ERROR = -3;
    public static final int OTHER_CMD_RUNNING_ERROR = -4;
    public static final int PERMISSION_ERROR = -5;
    public static final int MODE_ERROR = -6;
    public static final int READER_OR_SERIAL_STATUS_ERROR = -7;
    /**
     * Library codes are not in numeric order (-11, -32, -12, -13, -100, -101, -17), so a new code
     * has to be checked against all of them, not just its neighbours.
     */
    public static final int NOT_INVENTORY_STATE = -11;

    public static final int ACCESS_TIMEOUT = -32;

    public static final int LOW_BATTERY = -12;
    public static final int INVALID_FILE_PATH = -13;


    public static final int NO_READER_DEVICE = -100;
    public static final int NOT_SUPPORTED = -101;


    public static final int STOP_FAILED_TRY_AGAIN = -17;


    /**
     * Every case label is a compile-time constant, so two constants sharing a value would stop
     * this switch from compiling. Any value without a case, such as NOT_SUPPORTED (-101) or 99,
     * returns "Unknown error".
     */
    public static String getErrorMessage(int result) {
        switch (result) {
            case SUCCESS:
                return "Success";
            // Library Defined Code
            case OTHER_ERROR:
                return "Operation fail or other error";
            case BUFFER_SIZE_ERROR:
                return "Buffer size error";
            case ARGUMENT_ERROR:
                return "Argument error";
            case OTHER_CMD_RUNNING_ERROR:
                return "Other command running";
            case PERMISSION_ERROR:
                return "Permission error";
            case MODE_ERROR:
                return "Mode error";
            case READER_OR_SERIAL_STATUS_ERROR:
                return "Reader I/O error";

            // MAC Result Code
            case HANDLE_MISMATCH_ERROR:
                return "Handle mismatch error";
            case CRC_ERROR_ON_TAG_RESPONSE:
                return "CRC error on TAG reponse";
            case NO_TAG_REPLY:
                return "No TAG reply";
            case INVALID_PASSWORD:
                return "Invalid password";
            case ZERO_KILL_PASSWORD:
                return "Zero kill passowrd";
            case TAG_LOST:
                return "TAG lost";
            case COMMAND_FORMAT_ERROR:
                return "Command format error";
            case READ_COUNT_INVALID:
                return "Read count invalid";
            case OUT_OF_RETRIES:
                return "Out of retries";
            case OPERATION_FAILED:
                return "Operation failed";
            case INVALID_MEMORY:
                return "Invalid memory";
            case MEMORY_LOCKED:
                return "Memory locked";
            case INSUFFICIENT_POWER:
                return "Insufficient power";
            case NONSPECIFIC_ERROR:
                return "Nonspecific error";

            // Library Defined Code
            case ACCESS_TIMEOUT:
                return "Access timeout";
            case STOP_FAILED_TRY_AGAIN:
                return "Failed to stop, try again";

            case LOW_BATTERY:
                return "Low battery";

            case NO_READER_DEVICE:
                return "No reader device";

            case INVALID_FILE_PATH:
                return "Invalid file path";

            case NOT_INVENTORY_STATE:
                return "Inventory not running";

            default:
                return "Unknown error";
        }
    }


    /**
     * Recognises four backscatter codes: for example, 0x04 gives MEMORY_LOCKED (12) and 0x0B gives
     * INSUFFICIENT_POWER (13). Any other value, including 0x00, gives OTHER_ERROR (-1), never
     * SUCCESS.
     */
    public static int getResultFromBackScatterError(int error) {
        switch (error) {
            case 0x03:
                return INVALID_MEMORY;

            case 0x04:
                return MEMORY_LOCKED;

            case 0x0B:
                return INSUFFICIENT_POWER;

            case 0x0F:
                return NONSPECIFIC_ERROR;

            default:
                return OTHER_ERROR;
        }
    }


    /**
     * Codes 0x0000..0x0009 map to the constant with the same value, so 3 gives NO_TAG_REPLY (3).
     * 0xFFFF is matched as the int 65535, so only that unsigned value reaches OPERATION_FAILED
     * (10); the same 16 bits sign-extended to -1 fall to OTHER_ERROR.
     */
    public static int getResultFromMacAccessError(int error) {
        switch (error) {
            case 0x0000:
                return SUCCESS;

            case 0x0001:
                return HANDLE_MISMATCH_ERROR;

            case 0x0002:
                return CRC_ERROR_ON_TAG_RESPONSE;

            case 0x0003:
                return NO_TAG_REPLY;

            case 0x0004:
                return INVALID_PASSWORD;

            case 0x0005:
                return ZERO_KILL_PASSWORD;

            case 0x0006:
                return TAG_LOST;

            case 0x0007:
                return COMMAND_FORMAT_ERROR;

            case 0x0008:
                return READ_COUNT_INVALID;

            case 0x0009:
                return OUT_OF_RETRIES;

            case 0xFFFF:
                return OPERATION_FAILED;

            default:
                return OTHER_ERROR;
        }
    }
}
