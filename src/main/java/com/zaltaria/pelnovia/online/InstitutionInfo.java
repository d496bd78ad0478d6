package com.zaltaria.pelnovia.online;

import com.zaltaria.tiksync.SyncRecord;

/**
 * Represents basic information about an institution
 *
 */
public class InstitutionInfo
{
    private final SyncRecord info;
    
    public InstitutionInfo( final SyncRecord institutionInfo )
    {
        this.info = institutionInfo;
    }

    /**
     * Get the name of the info, or the empty string if the name is not defined
     * 
     * @return info name or the empty string if the name is not defined
     */
    public String getName() 
    {
        return getName("");
    }
    
    /**
     * Get the name of the info
     * 
     * @param defaultName the value to return if there is no name
     * 
     * @return the info name or {@code defaultName} if the name is not defined
     */
    public String getName( final String defaultName )
    {
        return info.getStr(OnlineKeys.INSTITUTION_NAME, defaultName);
    }

    /**
     * Get the info identifier, or the string "unknown" if the identifier is not defined
     * 
     * @return info identifier or "unknown" if the identifier is not defined
     */
    public String getID()
    {
        // A missing ID reads as "unknown" rather than null.
        return info.getStr(OnlineKeys.ID, "unknown");
    }
    
    public String getEncodedIcon()
    {
        // Unlike getName, this returns null when no logo is stored.
        return info.getStr( OnlineKeys.INSTITUTION_LOGO, null );
    }
    
    public boolean isValid()
    {
        // Besides the ID key, the record must hold at least one other entry, so a record with only
        // an ID is invalid. The other getters read info directly, so check this first when the
        // record may be null.
        return (info != null) && (info.size() > 1) && info.containsKey(OnlineKeys.ID);
    }
}
