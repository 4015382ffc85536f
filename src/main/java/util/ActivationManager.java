/*
 * Wraps two registry locations under HKEY_LOCAL_MACHINE to store and check activation data. rm_
 * holds the install key, trial key, user name and product ID, and rmData_ holds a random number
 * and a previous-execution date. Validation methods read these values, convert the random number
 * and date strings with Misc, and pass them to Checker; registry failures usually become false or
 * negative codes instead of exceptions. getTrialHardwareHash and compareTrial(String) read the
 * random number without checking that it exists, so storeRandomNumber (directly or through
 * getTrialDays) should run first. Platform flags are read once, in the constructor.
 */
package util;

/**
 * Validates software activation
 */
public class ActivationManager
{
    // registry root key HKEY_LOCAL_MACHINE
    private static final int HKEY_LOCAL_MACHINE = -2147483646;

    /**
     * rm_ addresses the key for the install, trial and user entries; rmData_ addresses the key for
     * the random number and previous date.
     */
    private RegistryManager rm_, rmData_;
    private boolean correctDXVersion_, isNT_;

    /**
     * Entry names go through decodeString when the object is built; each is a value name used with
     * rm_ or rmData_ below.
     */
    private final String installKeyEntry_ = decodeString("");
    private final String trialKeyEntry_ = decodeString("");
    private final String userNameEntry_ = decodeString("");
    private final String productIDEntry_ = decodeString("");
    private final String randomNumberEntry_ = decodeString("");
    private final String prevExecDateEntry_ = decodeString("");

    public ActivationManager()
    {
        rm_ = new RegistryManager(HKEY_LOCAL_MACHINE, decodeString(""));

        rmData_ = new RegistryManager(HKEY_LOCAL_MACHINE, decodeString(""));

        // Bit 0 of the platform info sets correctDXVersion_ and bit 4 (0x10) sets isNT_; for
        // example 0x11 sets both, while 0x10 sets only isNT_.
        int platformInfo = Checker.getPlatformInfo();

        int dxVersion = platformInfo & 0x01;

        correctDXVersion_ = (dxVersion != 0);

        isNT_ = ((platformInfo & 0x10) != 0);
    }

    public boolean existInstallKey()
    {
        // Short-circuits, so the value lookup runs only when the key itself exists.
        return rm_.existKey() && this.rm_.existValue(installKeyEntry_);
    }

    public boolean existTrialKey()
    {
        return rm_.existKey() && this.rm_.existValue(trialKeyEntry_);
    }

    public boolean existUserInfo()
    {
        // True only when both the user name and the product ID are present.
        return rm_.existKey() && this.rm_.existValue(userNameEntry_) && this.rm_.existValue(productIDEntry_);
    }

    public boolean existRandomNumber()
    {
        // Requires the main key as well as the data key, so a random number sitting in the data
        // key without the main key counts as absent; getTrialDays relies on this to return -2.
        return rm_.existKey() && rmData_.existKey() && this.rmData_.existValue(randomNumberEntry_);
    }

    // check if the ProductID reads like it has a proper format
    public boolean checkProductID(String str)
    {
        return Checker.checkProductID(str);
    }

    // check if the ProductID reads like it has a proper format
    public boolean checkProductID()
        throws RegistryException
    {
        String str = null;

        // A RegistryException from this read propagates to the caller, unlike in compare().
        str = rm_.getStringValue(productIDEntry_);
        return Checker.checkProductID(str);
    }

    // check if the HWH reads like it has a proper format
    public boolean checkHardwareHash(String str)
    {
        return Checker.checkHardwareHash(str);
    }

    // check if the HWH reads like it has a proper format
    public boolean checkTrialHardwareHash(String str)
    {
        return Checker.checkTrialHardwareHash(str);
    }

    // check if the installKey is valid
    public boolean compare()
    {
        try
        {
            // Checks the stored install key against the stored product ID; a registry failure
            // reading either one yields false rather than an exception.
            return Checker.validInstallKey(rm_.getStringValue(installKeyEntry_), rm_.getStringValue(productIDEntry_));
        } catch(RegistryException exc)
          {
            return false;
          }
    }

    // check if the inputted installKey is valid
    public boolean compare(String installKey)
    {
        try
        {
            return Checker.validInstallKey(installKey, rm_.getStringValue(productIDEntry_));
        } catch(RegistryException exc)
          {
            return false;
          }
    }

    // check if the stored trialKey is valid
    public int compareTrial()
    {
        try
        {
            String randomNumber = null;
            int rand = -1;

            // A missing value, a failed format check or a registry failure each return -1 without
            // consulting Checker.
            if (!rmData_.existValue(randomNumberEntry_))
                return -1;

            if (!rmData_.existValue(prevExecDateEntry_))
                return -1;

            randomNumber = rmData_.getStringValue(randomNumberEntry_);
            // Each string is format-checked before Misc turns it into a number.
            if (Checker.validRandomNumber(randomNumber))
                rand = Misc.getRand(randomNumber);        
            else
                return -1;

            String prevExecDate = null;
            int prevExecDateNumber = -1;

            prevExecDate = rmData_.getStringValue(prevExecDateEntry_);
            if (Checker.validPackedDate(prevExecDate))
                prevExecDateNumber = Misc.getDate(prevExecDate);
            else
                return -1;

            // The stored trial key, the stored product ID, the parsed random number and the parsed
            // previous date decide the result, which is returned unchanged.
            return Checker.validTrialInstallKey(rm_.getStringValue(trialKeyEntry_), 
                                                rm_.getStringValue(productIDEntry_), 
                                                rand, prevExecDateNumber);
        } catch(RegistryException exc)
          {
            return -1;
        }
    }

    // check how many days are left of the trial
    public int getTrialDays()
    {
        try {
            String randomNumber = null;
            int rand = -1;

            // If existRandomNumber fails while the value is still present, a key is treated as
            // missing and -2 is returned; if the value is absent, a new random number is stored,
            // which also creates any missing keys.
            if (!existRandomNumber()) 
            {
                if (rmData_.existValue(randomNumberEntry_))
                {
                    return -2;
                }
                else
                {
                    storeRandomNumber();
                }
            }
            randomNumber = rmData_.getStringValue(randomNumberEntry_);
            // -3 means the stored random number failed its format check.
            if (Checker.validRandomNumber(randomNumber))
                rand = Misc.getRand(randomNumber);        
            else
                return -3;

            // The current date is written only when no previous date exists, so the first run
            // records its own date and later runs keep the older one.
            String date = Misc.setDate();

            if (!rmData_.existValue(prevExecDateEntry_))
                rmData_.setStringValue(prevExecDateEntry_, date);

            String prevExecDate = null;
            int prevExecDateNumber = -1;

            // -4 and -5 report a missing or malformed previous date; the catch below returns -6
            // for any registry failure.
            if (rmData_.existValue(prevExecDateEntry_))
               prevExecDate = rmData_.getStringValue(prevExecDateEntry_);
            else
               return -4; 

            if (Checker.validPackedDate(prevExecDate))
                prevExecDateNumber = Misc.getDate(prevExecDate);
            else
                return -5;

            return Checker.getTrialDays(trialKeyEntry_, rand, prevExecDateNumber);
        } catch(RegistryException exc)
          {
            return -6;
        }
    }

    // check if the inputted trialInstallKey is valid
    public int compareTrial(String trialInstallKey)
    {
        try
        {
            // No existence or format checks come before these reads, and the date comes from
            // Misc.getPackedDate rather than from the stored previous date.
            String randomNumber = rmData_.getStringValue(randomNumberEntry_);
            int rand = Misc.getRand(randomNumber);        
            int prevExecDateNumber = Misc.getPackedDate();
            return Checker.validTrialInstallKey(trialInstallKey, rm_.getStringValue(productIDEntry_),
                                                rand, prevExecDateNumber);
        } catch(RegistryException exc)
          {
            return -1;
        }
    }

    // generate the hardwareHash
    public String getHardwareHash(String str)
        throws HardwareException
    {
        return HardwareHash.getHardwareHash(str); 
    }

    public String getTrialHardwareHash(String str)
        throws HardwareException, RegistryException
    {
        String randomNumber = null;
        int rand;
        // Reads the random number without an existence check; a RegistryException passes to the
        // caller.
        randomNumber = rmData_.getStringValue(randomNumberEntry_);
        rand = Misc.getRand(randomNumber);        
        return HardwareHash.getTrialHardwareHash(str, rand);
    }

    // write the installKey to the registry
    public void storeInstallKeyToRegistry(String installKey)
        throws RegistryException
    {
        rm_.setStringValue(installKeyEntry_, installKey);
    }

    // write the trialKey to the registry
    public void storeTrialKeyToRegistry(String trialKey)
        throws RegistryException
    {
        rm_.setStringValue(trialKeyEntry_, trialKey);
    }
    
    // write the user info to the registry
    public void storeUserInfoToRegistry(String userName, String productID)
        throws RegistryException
    {
        // Creates the main key on demand before writing both values; the install key and trial key
        // writers do not create it.
        if (!rm_.existKey())
            rm_.createKey();

        rm_.setStringValue(userNameEntry_, userName);
        rm_.setStringValue(productIDEntry_, productID);
    }

    // read the user info from the registry
    public String loadUserNameFromRegistry()
        throws RegistryException
    {
        return rm_.getStringValue(userNameEntry_);
    }

    // read the user info from the registry
    public String loadProductIDFromRegistry()
        throws RegistryException
    {
        return rm_.getStringValue(productIDEntry_);
    }

    // write the randomNumber to the registry
    public void storeRandomNumber()
        throws RegistryException
    {
        // Creates the main key before the data key, the latter through createAllAccessibleKey;
        // each call replaces any stored random number with a new one from Misc.setRand.
        if (!rm_.existKey())
            rm_.createKey();

        if (!rmData_.existKey())
            rmData_.createAllAccessibleKey();

        String randomNumber = Misc.setRand();

        rmData_.setStringValue(randomNumberEntry_, randomNumber);
    }

    // write the prevExecDate to the registry
    public void storePrevExecDate()
        throws RegistryException
    {
        int prevExecDateNumber, actExecDateNumber;
        String prevExecDate, actExecDate;

        actExecDate = Misc.setDate();

        // With no stored date this returns without writing; otherwise the date is replaced only
        // when today compares later. If getDate gives 20 for the stored date and 21 for today, 21
        // is stored; if today gives 19, 20 stays, so the stored date never moves backwards here.
        if (rmData_.existValue(prevExecDateEntry_))
            prevExecDate = rmData_.getStringValue(prevExecDateEntry_);
        else
            return;

        prevExecDateNumber = Misc.getDate(prevExecDate);
        actExecDateNumber = Misc.getDate(actExecDate);

        if (prevExecDateNumber < actExecDateNumber)
            rmData_.setStringValue(prevExecDateEntry_, actExecDate);
    }

    // rewrite the prevExecDate to the registry
    public void storePrevExecDateNew()
        throws RegistryException
    {
        String actExecDate = Misc.setDate();

        // Overwrites the previous date unconditionally, even when this moves it backwards.
        rmData_.setStringValue(prevExecDateEntry_, actExecDate);
    }

    // check DirectX Version
    public boolean correctDXVersion()
    {
        return correctDXVersion_;
    }

    // check for Windows NT
    public boolean isNT()
    {
        return isNT_;
    }

    private static String decodeString(String str)
    {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5, so
        // indexes 0, 5 and 10 share a key; applying the method twice restores the input, and an
        // empty string returns empty.
        char hlpChars[] = str.toCharArray();
        int len = hlpChars.length;

        for (int i = 0; i < len; i++)
        {
            switch (i % 5)
            {
              case 0: hlpChars[i] = (char) (hlpChars[i] ^ 'W');
                      break;
              case 1: hlpChars[i] = (char) (hlpChars[i] ^ 0x06);
                      break;
              case 2: hlpChars[i] = (char) (hlpChars[i] ^ '^');
                      break;
              case 3: hlpChars[i] = (char) (hlpChars[i] ^ 'D');
                      break;
              default: hlpChars[i] = (char) (hlpChars[i] ^ '-');
                       break;
            }
        }

        return new String(hlpChars);
    }
}
