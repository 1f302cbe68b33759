/*
 * Keeps the RFID reader's configuration in memory in three groups: persistent settings (baud rate,
 * band, link profile), radio settings (power, Q values, hopping, channel table, EPC match) and
 * inventory settings (passwords, access timing, report flags, session, channel infos). Each public
 * accessor reads or writes one field of one group directly, with no validation, range check or
 * copying. Most accessors also log through LogUtil, but the one-line ones do not. The constructor
 * builds the three groups, which apply their own defaults, and then resets them again through
 * setDefault2. Callers can reset one side only with setPersistentDefault2 or
 * setNonPersistentDefault2.
 */
package com.jaldetor.lib.rfid.firmware;

import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.util.LogUtil;

/**
 * Facade over the three holders. Object values such as arrays, strings and EpcMatch are stored and
 * returned by reference, so a caller that changes a returned object changes the stored setting.
 */
public class Settings2
{
	private static final boolean DEBUG_ENABLED = false;

	private static final String TAG = "Settings";

	/**
	 * getMaxAntenna2 returns this fixed count. No method here changes it.
	 */
	private static final int MAX_ANTENNA_COUNT = 1;

	/**
	 * getAntennaSwitch2 returns this value unchanged. There is no setter.
	 */
	private static final int ANTENNA_SWITCH_VALUE = 0xff;

	protected static final int INVALID_VALUE = -1;

	/**
	 * Kept in a separate holder so setPersistentDefault2 can reset it without touching the radio
	 * or inventory groups, and the reverse.
	 */
	private PersistentSettings persistentSettings;

	private SettingsHolder.RadioSettings 		radioSettings;

	private SettingsHolder.InventorySettings 	inventorySettings;


	/**
	 * The three holders must exist before setDefault2 runs, because it calls resetDefaults on each
	 * one. Calling it first would throw NullPointerException.
	 */
	public Settings2()
	{
		// Logged before any state exists, so the message carries no field values.
		LogUtil.log(3,false,TAG,"Settings()");

		persistentSettings = new PersistentSettings();

		radioSettings = new SettingsHolder.RadioSettings();

		inventorySettings = new SettingsHolder.InventorySettings();

		// Each holder constructor has already applied its defaults, so this second reset leaves
		// the same values. It does keep the constructor in step with setDefault2.
		setDefault2();
	}


	/**
	 * Does not depend on any instance state. It always returns the class constant.
	 */
	public int getAntennaSwitch2()
	{
		LogUtil.log(3,false, TAG, "getAntennaSwitch(): " + ANTENNA_SWITCH_VALUE);

		return ANTENNA_SWITCH_VALUE;
	}


	/**
	 * PersistentSettings.resetDefaults never assigns baudRate. Until setBaudrate2 is called this
	 * returns Java's int default of 0, and after any reset it still returns the last value set.
	 */
	public int getBaudrate2()
	{
		LogUtil.log(3,false, TAG, "getBaudrate(): mBaudRate=" + persistentSettings.baudRate);

		return persistentSettings.baudRate;
	}


	/**
	 * There is no bounds check. i must be within 0..49 (CHANNEL_ARRAY_SIZE minus one), so for
	 * example i=50 throws ArrayIndexOutOfBoundsException.
	 */
	public int getChannelArrayValue2(int i)
	{
		LogUtil.log(3, false, TAG, "getChannelArrayValue(): mChannelArray["+i+"]=" + radioSettings.channelArray[i]);

		return radioSettings.channelArray[i];
	}


	public int getChannelNumber2()
	{
		LogUtil.log(3, false, TAG, "getChannelNumber(): mChannelNumber=" + radioSettings.channelNumber);

		return radioSettings.channelNumber;
	}


	public int getChannelSpacing2()
	{
		LogUtil.log(3, false, TAG, "getChannelSpacing(): mChannelSpacing=" + radioSettings.channelSpacing);

		return radioSettings.channelSpacing;
	}


	public int getDwellTime2()
	{
		LogUtil.log(3, false, TAG, "getDwellTime(): mDwelltime=" + radioSettings.dwellTime);

		return radioSettings.dwellTime;
	}


	public int getGlobalBand2()
	{
		LogUtil.log(3, false, TAG, "getGlobalBand(): mGlobalBand=" + persistentSettings.globalBand);

		return persistentSettings.globalBand;
	}


	public boolean getHoppingState2()
	{
		LogUtil.log(3, false, TAG, "getHoppingState(): mHoppingEnabled=" + radioSettings.hoppingEnabled);

		return radioSettings.hoppingEnabled;
	}


	public int getInventoryChannelReportState2()
	{
		LogUtil.log(3, false, TAG, "getInventoryChannelReportState(): mInventoryChannelReportState="
				+ inventorySettings.inventoryChannelReportState);

		return inventorySettings.inventoryChannelReportState;
	}


	public int getInventoryEpcFilterState2()
	{
		LogUtil.log(3, false, TAG, "getInventoryEpcFilterState(): mInventoryEpcFilterState="
				+ inventorySettings.inventoryEpcFilterState);

		return inventorySettings.inventoryEpcFilterState;
	}


	public int getInventoryFastIdReportState2()
	{
		LogUtil.log(3, false, TAG, "getInventoryFastIdReportState(): mInventoryFastIdReportState="
				+ inventorySettings.inventoryFastIdReportState);

		return inventorySettings.inventoryFastIdReportState;
	}


	public int getInventoryPhaseReportState2()
	{
		LogUtil.log(3, false, TAG, "getInventoryPhaseReportState(): mInventoryPhaseReportState="
				+ inventorySettings.inventoryPhaseReportState);

		return inventorySettings.inventoryPhaseReportState;
	}


	public int getInventoryRssiReportState2()
	{
		LogUtil.log(3, false, TAG, "getInventoryRssiReportState(): mInventoryRssiReportState=" + inventorySettings.inventoryRssiReportState);

		return inventorySettings.inventoryRssiReportState;
	}


	public int getInventorySelectionTarget2()
	{
		LogUtil.log(3, false, TAG, "getInventorySelectionTarget(): mInventorySelectionTarget="
				+ inventorySettings.inventorySelectionTarget);

		return inventorySettings.inventorySelectionTarget;
	}


	public int getInventorySessionTarget2()
	{
		LogUtil.log(3, false, TAG, "getInventorySessionTarget(): mInventorySessionTarget="
				+ inventorySettings.inventorySessionTarget);

		return inventorySettings.inventorySessionTarget;
	}

	public int getLinkProfile2()
	{
		LogUtil.log(3, false, TAG, "getLinkProfile(): mLinkProfile=" + persistentSettings.linkProfile);

		return persistentSettings.linkProfile;
	}

	public int getMaxAntenna2()
	{
		LogUtil.log(3, false, TAG, "getMaxAntenna(): " + MAX_ANTENNA_COUNT);

		return MAX_ANTENNA_COUNT;
	}


	/**
	 * Returns 0 after any radio reset until setMaxChannel2 stores a value.
	 */
	public int getMaxChannel2()
	{
		LogUtil.log(3, false, TAG, "getMaxChannel(): mMaxChannel=" + radioSettings.maxChannel);

		return radioSettings.maxChannel;
	}


	public int getMaxQValue2()
	{
		LogUtil.log(3, false, TAG, "getMaxQValue(): mMaxQValue=" + radioSettings.maxQValue);

		return radioSettings.maxQValue;
	}


	public int getMinQValue2()
	{
		LogUtil.log(3, false, TAG, "getMinQValue(): mMinQValue=" + radioSettings.minQValue);

		return radioSettings.minQValue;
	}


	/**
	 * Like startFreq and channelSpacing, this is zeroed by RadioSettings.resetDefaults.
	 */
	public int getPllDivideRatio2()
	{
		LogUtil.log(3, false, TAG, "getPllDivideRatio(): mPllDivideRatio=" + radioSettings.pllDivideRatio);

		return radioSettings.pllDivideRatio;
	}


	public int getPowerLevel2()
	{
		LogUtil.log(3, false, TAG, "getPowerLevel(): mPowerLevel=" + radioSettings.powerLevel);

		return radioSettings.powerLevel;
	}


	/**
	 * Returns the selection-mask flag, which resets to false.
	 */
	public boolean getSelectionMaskEnabled()
	{
		LogUtil.log(3, false, TAG, "getHoppingState(): mHoppingEnabled=" + radioSettings.selectionMaskEnabled);

		return radioSettings.selectionMaskEnabled;
	}


	public int getSession2()
	{
		LogUtil.log(3, false, TAG, "getSession(): mSession=" + inventorySettings.session);

		return inventorySettings.session;
	}


	public int getStartFreq2()
	{
		LogUtil.log(3, false, TAG, "getStartFreq(): mStartFreq=" + radioSettings.startFreq);

		return radioSettings.startFreq;
	}


	public int getStartQValue2()
	{
		LogUtil.log(3, false, TAG, "getStartQValue(): mStartQValue=" + radioSettings.startQValue);

		return radioSettings.startQValue;
	}


	public int getToggle2()
	{
		LogUtil.log(3, false, TAG, "getToggle(): mToggle=" + radioSettings.toggle);

		return radioSettings.toggle;
	}


	/**
	 * The log line prints a fixed mask instead of the argument, so the password text is not
	 * written to the log. The string is stored as given, and null is accepted.
	 */
	public void setAccessPassword3(String target)
	{
		LogUtil.log(3, false, TAG, "setAccessPassword(): mAccessPassword=****");

		inventorySettings.accessPassword = target;
	}


	/**
	 * Stored in the same holder as the access password and reset to the same default constant.
	 */
	public void setKillPassword(String target)
	{
		LogUtil.log(3, false, TAG, "setAccessPassword(): mKillPassword=****");

		inventorySettings.killPassword = target;
	}


	public void setAccessRetryInterval2(int target)
	{
		LogUtil.log(3, false, TAG, "setAccessRetryInterval(): mAccessRetryInterval=" + target);

		inventorySettings.accessRetryInterval = target;
	} //setAccessRetryInterval


	public void setAccessTimeout2(int target)
	{
		LogUtil.log(3, false, TAG, "setAccessTimeout(): mAccessTimeout=" + target);

		inventorySettings.accessTimeout = target;
	} //setAccessTimeout


	public void setBaudrate2(int target)
	{
		LogUtil.log(3, false, TAG, "setBaudrate(): mBaudRate=" + target);

		persistentSettings.baudRate = target;
	}


	/**
	 * The same 0..49 index rule as the getter applies. Writes go into the one array shared with
	 * getChannelArrayValue2 and clearChannelArray2.
	 */
	public void setChannelArrayValue2(int i, int target)
	{
		LogUtil.log(3, false, TAG, "setChannelArrayValue(): mChannelArray["+i+"]=" + target);

		radioSettings.channelArray[i] = target;
	}


	/**
	 * Zeroes each of the 50 slots in place and keeps the same array object.
	 * RadioSettings.resetDefaults does not touch channelArray, so this is the call here that
	 * empties the table in one step.
	 */
	public void clearChannelArray2()
	{
		LogUtil.log(3, false, TAG, "clearChannelArray()");

		for (int i = 0; i< SettingsHolder.RadioSettings.CHANNEL_ARRAY_SIZE; i++) {
			radioSettings.channelArray[i] = 0;
		}
	}


	public void setChannelNumber2(int target)
	{
		LogUtil.log(3, false, TAG, "setChannelNumber(): mChannelNumber=" + target);

		radioSettings.channelNumber = target;
	}


	public void setChannelSpacing2(int target)
	{
		LogUtil.log(3, false, TAG, "setChannelSpacing(): mChannelSpacing=" + target);

		radioSettings.channelSpacing = target;
	}


	/**
	 * Resets all three groups. The groups share no state, so the order of the three calls does not
	 * change the result. baudRate, channelArray and radioEnabled are not reset by any of them and
	 * keep their current values.
	 */
	public void setDefault2()
	{
		LogUtil.log(3, false, TAG, "setDefault()");

		persistentSettings.resetDefaults();

		radioSettings.resetDefaults();

		inventorySettings.resetDefaults();
	}


	public void setDwellTime2(int target)
	{
		LogUtil.log(3, false, TAG, "setDwellTime(): mDwelltime=" + target);

		radioSettings.dwellTime = target;
	}


	public void setGlobalBand2(int target)
	{
		LogUtil.log(3, false, TAG, "setGlobalBand(): mGlobalBand=" + target);

		persistentSettings.globalBand = target;
	}


	public void setHoppingState2(boolean target)
	{
		LogUtil.log(3, false, TAG, "setHoppingState(): mHoppingEnabled=" + target);

		radioSettings.hoppingEnabled = target;
	}


	public void setInventoryChannelReportState2(int target)
	{
		LogUtil.log(3, false, TAG, "setInventoryChannelReportState(): mInventoryChannelReportState=" + target);

		inventorySettings.inventoryChannelReportState = target;
	}


	public void setInventoryEpcFilterState2(int target)
	{
		LogUtil.log(3, false, TAG, "setInventoryEpcFilterState(): mInventoryEpcFilterState=" + target);

		inventorySettings.inventoryEpcFilterState = target;
	}


	public void setInventoryFastIdReportState2(int target)
	{
		LogUtil.log(3, false, TAG, "setInventoryFastIdReportState(): mInventoryFastIdReportState=" + target);

		inventorySettings.inventoryFastIdReportState = target;
	}


	public void setInventoryPhaseReportState2(int target)
	{
		LogUtil.log(3, false, TAG, "setInventoryPhaseReportState(): mInventoryPhaseReportState=" + target);

		inventorySettings.inventoryPhaseReportState = target;
	}


	public void setInventoryRssiReportState2(int target)
	{
		LogUtil.log(3, false, TAG, "setInventoryRssiReportState(): mInventoryRssiReportState=" + target);

		inventorySettings.inventoryRssiReportState = target;
	}


	public void setInventorySelectionTarget2(int target)
	{
		LogUtil.log(3, false, TAG, "setInventorySelectionTarget(): mInventorySelectionTarget=" + target);

		inventorySettings.inventorySelectionTarget = target;
	}


	public void setInventorySessionTarget2(int target)
	{
		LogUtil.log(3, false, TAG, "setInventorySessionTarget(): mInventorySessionTarget=" + target);

		inventorySettings.inventorySessionTarget = target;
	}

	public void setLinkProfile2(int target)
	{
		LogUtil.log(3, false, TAG, "setLinkProfile(): mLinkProfile=" + target);

		persistentSettings.linkProfile = target;
	}

	public void setMaxChannel2(int target)
	{
		LogUtil.log(3, false, TAG, "setMaxChannel(): mMaxChannel=" + target);

		radioSettings.maxChannel = target;
	}


	public void setMaxQValue2(int target)
	{
		LogUtil.log(3, false, TAG, "setMaxQValue(): mMaxQValue=" + target);

		radioSettings.maxQValue = target;
	}


	public void setMinQValue2(int target)
	{
		LogUtil.log(3, false, TAG, "setMinQValue(): mMinQValue=" + target);

		radioSettings.minQValue = target;
	}


	/**
	 * Resets only the radio and inventory groups. globalBand, linkProfile and baudRate are left as
	 * they are.
	 */
	public void setNonPersistentDefault2()
	{
		LogUtil.log(3, false, TAG, "setNonPersistentDefault()");

		radioSettings.resetDefaults();

		inventorySettings.resetDefaults();
	}


	/**
	 * Restores only globalBand and linkProfile. Radio and inventory values are left unchanged.
	 */
	public void setPersistentDefault2()
	{
		LogUtil.log(3, false, TAG, "setPersistentDefault()");

		persistentSettings.resetDefaults();
	}


	public void setPllDivideRatio2(int target)
	{
		LogUtil.log(3, false, TAG, "setPllDivideRatio(): mPllDivideRatio=" + target);

		radioSettings.pllDivideRatio = target;
	}


	public void setPowerLevel2(int target)
	{
		LogUtil.log(3, false, TAG, "setPowerLevel(): mPowerLevel=" + target);

		radioSettings.powerLevel = target;
	}


	/**
	 * Only the flag is stored. The EpcMatch held beside it is not changed here.
	 */
	public void setSelectionMaskEnabled(boolean target)
	{
		LogUtil.log(3, false, TAG, "setHoppingState(): mSelectionMaskEnabled=" + target);

		radioSettings.selectionMaskEnabled = target;
	}


	public void setSession2(int target)
	{
		LogUtil.log(3, false, TAG, "setSession(): mSession=" + target);

		inventorySettings.session = target;
	}


	public void setStartFreq2(int target)
	{
		LogUtil.log(3, false, TAG, "setStartFreq(): mStartFreq=" + target);

		radioSettings.startFreq = target;
	}


	public void setStartQValue2(int target)
	{
		LogUtil.log(3, false, TAG, "setStartQValue(): mStartQValue=" + target);

		radioSettings.startQValue = target;
	}


	public void setToggle2(int target)
	{
		LogUtil.log(3, false, TAG, "setToggle(): mToggle=" + target);

		radioSettings.toggle = target;
	}


	/**
	 * Builds the log text by calling toString on the stored EpcMatch. If setEpcMatch3 stored null,
	 * this throws NullPointerException before returning. The returned object is the live setting.
	 */
	public EpcMatch getEpcMatch3()
	{
		LogUtil.log(3, false, TAG, "getEpcMatch(): mEpcMatch=" + radioSettings.epcMatch.toString());

		return radioSettings.epcMatch;
	}


	/**
	 * Stores the reference with no null check. The next RadioSettings reset replaces it with a
	 * fresh EpcMatch.
	 */
	public void setEpcMatch3(EpcMatch target)
	{
		LogUtil.log(3, false, TAG, "setEpcMatch(): epcMatch=" + target);

		radioSettings.epcMatch = target;
	}


	/**
	 * Returns the stored reference. After a reset it is the shared default constant.
	 */
	public String getAccessPassword2()
	{
		LogUtil.log(3, false, TAG, "getAccessPassword(): mAccessPassword=****");

		return inventorySettings.accessPassword;
	}


	/**
	 * Returns the kill password. The log line uses a fixed mask, not the value.
	 */
	public String getKillPassword()
	{
		LogUtil.log(3, false, TAG, "getAccessPassword(): mAccessPassword=****");

		return inventorySettings.killPassword;
	}


	public int getAccessRetryInterval2()
	{
		LogUtil.log(3, false, TAG, "getAccessRetryInterval(): mAccessRetryInterval=" + inventorySettings.accessRetryInterval);

		return inventorySettings.accessRetryInterval;
	} //getAccessRetryInterval


	public int getAccessTimeout2()
	{
		LogUtil.log(3, false, TAG, "getAccessTimeout(): mAccessTimeout=" + inventorySettings.accessTimeout);

		return inventorySettings.accessTimeout;
	} //getAccessTimeout


	/**
	 * Reset to false by InventorySettings.resetDefaults. This accessor does not log.
	 */
	public boolean isInventoryEnabled() { return inventorySettings.inventoryEnabled; }


	public void setInventoryEnabled(boolean inventoryEnabled) { inventorySettings.inventoryEnabled = inventoryEnabled; }


	public boolean isInventoryOptionEnabled() { return inventorySettings.inventoryOptionEnabled; }


	public void setInventoryOptionEnabled(boolean inventoryOptionEnabled) { inventorySettings.inventoryOptionEnabled = inventoryOptionEnabled; }


	/**
	 * radioEnabled is set only at declaration and by setRadioEnabled. No reset changes it.
	 */
	public boolean isRadioEnabled() { return radioSettings.radioEnabled; }


	public void setRadioEnabled(boolean radioEnabled) { radioSettings.radioEnabled = radioEnabled; }


	/**
	 * Returns the same array that was stored. It is null after construction and after every
	 * inventory reset, so callers must handle null.
	 */
	public ChannelInfo[] getChannelInfos() { return inventorySettings.channelInfos; }


	/**
	 * Keeps the caller's array itself, so later changes to that array are visible through
	 * getChannelInfos.
	 */
	public void setChannelInfos(ChannelInfo[] channelInfos) { inventorySettings.channelInfos = channelInfos; }


	/**
	 * Holds the values grouped as persistent. Its constructor and resetDefaults restore band and
	 * link profile only.
	 */
	public static class PersistentSettings
	{
		private static final int DEFAULT_GLOBAL_BAND = 1;

		private static final int DEFAULT_LINK_PROFILE = 1;

		/**
		 * Not assigned by resetDefaults. It starts at 0 and keeps the last value given to
		 * setBaudrate2.
		 */
		private int baudRate;

		private int globalBand;

		private int linkProfile;


		public PersistentSettings()
		{
			resetDefaults();
		}


		/**
		 * Leaves baudRate untouched. For example, after setBaudrate2(115200) and then
		 * setPersistentDefault2, getBaudrate2 still returns 115200.
		 */
		public void resetDefaults()
		{
			globalBand = DEFAULT_GLOBAL_BAND;

			linkProfile = DEFAULT_LINK_PROFILE;
		}

	} //PersistentSettings


	/**
	 * Groups the two holders that setNonPersistentDefault2 resets together.
	 */
	public static class SettingsHolder {

		/**
		 * Access credentials and timing, per-tag report switches, session values and the channel
		 * info list used during inventory.
		 */
		public static class InventorySettings {

			private static final int DEFAULT_ACCESS_RETRY_INTERVAL = 100;

			private static final int DEFAULT_ACCESS_TIMEOUT = 3000;

			/**
			 * One default shared by the access password and the kill password.
			 */
			private static final String DEFAULT_PASSWORD = "00000000";

			private static final int DEFAULT_INVENTORY_SELECTION_TARGET = 0;

			private static final int DEFAULT_INVENTORY_SESSION_TARGET = 0;

			/**
			 * This is the only report-state default set to 1. The phase, FastID, channel and
			 * EPC-filter defaults are 0.
			 */
			private static final int DEFAULT_INVENTORY_RSSI_REPORT_STATE = 1;

			private static final int DEFAULT_INVENTORY_PHASE_REPORT_STATE = 0;

			private static final int DEFAULT_INVENTORY_FAST_ID_REPORT_STATE = 0;

			private static final int DEFAULT_INVENTORY_CHANNEL_REPORT_STATE = 0;

			private static final int DEFAULT_INVENTORY_EPC_FILTER_STATE = 0;

			private static final int DEFAULT_SESSION = 0;


			private String accessPassword;

			private String killPassword;

			private int accessTimeout;

			private int accessRetryInterval;

			private int inventorySelectionTarget;

			private int inventorySessionTarget;

			private int inventoryRssiReportState;

			private int inventoryPhaseReportState;

			private int inventoryFastIdReportState;

			private int inventoryChannelReportState;

			private int inventoryEpcFilterState;

			private int session;

			private ChannelInfo[] channelInfos;

			private boolean inventoryEnabled;

			private boolean inventoryOptionEnabled;


			public InventorySettings()
			{
				resetDefaults();
			}


			/**
			 * Assigns every field of this holder, so after a reset no inventory value from earlier
			 * calls remains.
			 */
			public void resetDefaults()
			{
				accessRetryInterval = DEFAULT_ACCESS_RETRY_INTERVAL;
				accessTimeout = DEFAULT_ACCESS_TIMEOUT;

				accessPassword = DEFAULT_PASSWORD;
				killPassword = DEFAULT_PASSWORD;

				inventorySelectionTarget = DEFAULT_INVENTORY_SELECTION_TARGET;

				inventorySessionTarget = DEFAULT_INVENTORY_SESSION_TARGET;

				inventoryRssiReportState = DEFAULT_INVENTORY_RSSI_REPORT_STATE;

				inventoryPhaseReportState = DEFAULT_INVENTORY_PHASE_REPORT_STATE;

				inventoryFastIdReportState = DEFAULT_INVENTORY_FAST_ID_REPORT_STATE;

				inventoryChannelReportState = DEFAULT_INVENTORY_CHANNEL_REPORT_STATE;

				inventoryEpcFilterState = DEFAULT_INVENTORY_EPC_FILTER_STATE;

				session = DEFAULT_SESSION;

				// Drops any array stored earlier instead of clearing its elements. A reference a
				// caller still holds is left unchanged.
				channelInfos = null;

				inventoryEnabled = false;

				inventoryOptionEnabled = false;
			}
		}


	    /**
	     * Radio tuning values, the fixed-size channel table and the EPC match object.
	     */
	    public static class RadioSettings {

	        private static final int DEFAULT_POWER_LEVEL = 300;

	        private static final int DEFAULT_DWELL_TIME = 200;

	        private static final int DEFAULT_START_Q_VALUE = 4;

	        private static final int DEFAULT_MIN_Q_VALUE = 0;

	        private static final int DEFAULT_MAX_Q_VALUE = 15;

	        private static final int DEFAULT_TOGGLE = 1;

	        private static final int DEFAULT_CHANNEL_NUMBER = 3;

			/**
			 * Bound for the channel table. clearChannelArray2 uses it as its loop limit, so the
			 * table and the clear loop stay the same size.
			 */
			protected static final int CHANNEL_ARRAY_SIZE = 50;


	        private int powerLevel;

	        private int dwellTime;

	        private int startQValue;

	        private int minQValue;

	        private int maxQValue;

	        private int toggle;

	        private boolean hoppingEnabled;

	        private int channelNumber;

	        private int maxChannel;

			private int startFreq;

			private int channelSpacing;

			private int pllDivideRatio;

			/**
			 * Allocated once per instance. resetDefaults neither reallocates nor clears it, so its
			 * entries persist until they are overwritten or cleared.
			 */
			private int[] channelArray = new int[CHANNEL_ARRAY_SIZE];

			/**
			 * Set only at declaration. resetDefaults leaves it unchanged.
			 */
			private boolean radioEnabled = false;

	        private boolean selectionMaskEnabled;

	        private EpcMatch epcMatch;


	        public RadioSettings() {
	            resetDefaults();
	        }


	        /**
	         * Defaults give a Q range of 0..15 with a start value of 4 inside it, turn hopping on,
	         * and zero maxChannel, startFreq, channelSpacing and pllDivideRatio.
	         */
	        public void resetDefaults() {
	            powerLevel = DEFAULT_POWER_LEVEL;

	            dwellTime = DEFAULT_DWELL_TIME;

	            startQValue = DEFAULT_START_Q_VALUE;

	            minQValue = DEFAULT_MIN_Q_VALUE;

	            maxQValue = DEFAULT_MAX_Q_VALUE;

	            toggle = DEFAULT_TOGGLE;

	            hoppingEnabled = true;

	            channelNumber = DEFAULT_CHANNEL_NUMBER;

				maxChannel = 0;

				startFreq = 0;

				channelSpacing = 0;

				pllDivideRatio = 0;

	            selectionMaskEnabled = false;

	            // A new EpcMatch is created on each reset. An object obtained earlier through
	            // getEpcMatch3 is no longer linked to the settings afterwards.
	            epcMatch = new EpcMatch();
	        }

		} //RadioSettings

	} //SettingsHolder

} //Settings2
