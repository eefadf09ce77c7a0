package com.seldevia.wcm.pb.transformation.resolver;

/**
 * Used for local files that have no repository object to give a format.
 */
public interface IMimeMap
{
   /**
    * Get mime type for specified file path.
    */     
   public String getMimeType(String strFilePath);   
}
