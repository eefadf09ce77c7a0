/*
 * Builds a zip archive from a repository folder tree and stores it as a new document in a
 * destination folder. createZip first destroys any dm_document with the same name already linked
 * there. addFolderToZip then walks the tree depth-first with a stack and writes each non-folder
 * document's content as an entry named by getObjectPathInZip, relative to the source folder path.
 * The archive is built wholly in memory and saved as binary content, and any failure is wrapped in
 * a PcmException that carries the archive-creation code and the original exception as cause.
 */
package com.seldevia.pcm.portlet;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfObjectPath;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PcmZipUtil
{
   /**
    * Size in bytes of both the read array and each document's BufferedInputStream. It is public
    * and not final, so assigning it changes every later read.
    */
   public static int BUFFER = 10240;
   private static final Class theClass = PcmZipUtil.class;
   
   @SuppressWarnings("unchecked")
   public static void createZip( IDfId zipDestiFolderId, String zipSourceFolderPath, String zipFileName, IDfSession session ) throws DfException
   {   
      try
      {  
         //if there is an existing zip file, remove it first
         String escapedZipFileName = zipFileName == null ? null : zipFileName.replace( "'", "''" );
         // The file name's single quotes are doubled before it goes into the literal, and the
         // folder() predicate limits the match to documents linked in the destination folder.
         IDfPersistentObject oldZipFile = session.getObjectByQualification( "dm_document where object_name = '" + escapedZipFileName + "' and folder(ID('" + zipDestiFolderId.getId() + "'))" );
         if( oldZipFile != null )
            oldZipFile.destroy();

         ByteArrayOutputStream outStream = new ByteArrayOutputStream();
         ZipOutputStream zipFile = new ZipOutputStream(outStream);
 
         // addFolderToZip closes the zip stream at its end, which writes the archive's closing
         // records into outStream. setContent has to run after that, or the stored bytes would not
         // be a complete zip.
         addFolderToZip(zipFile, zipSourceFolderPath, session);

         IDfDocument newZipFile = (IDfDocument) session.newObject( "dm_document" );
         newZipFile.setObjectName( zipFileName );
         newZipFile.link( zipDestiFolderId.getId() );
         newZipFile.setContentType( "binary" );
         
         newZipFile.setContent( outStream );
         newZipFile.save();
      }
      catch ( Exception ex )
      {
         // Every exception is logged and rethrown as a PcmException with the cause attached, so a
         // PcmException already thrown by addFolderToZip is wrapped a second time.
         Trace.error( theClass, "Fail to create archieve file.", ex );
         PcmException pcme = new PcmException( Locale.getDefault(), IPcmException.PCM_ARCHIEVE_COULDNOT_CREATE, PcmZipUtil.class.getName(), null, null);
         pcme.initCause( ex );
         throw pcme;
      }
   }
   
   private static String getObjectPathInZip( IDfSession session, IDfId objId, String baseFolderPath) throws DfException
   {
      IDfEnumeration enumObjectPaths = session.getObjectPaths(objId);
      if(enumObjectPaths.hasMoreElements())
      {
         do
         {
            IDfObjectPath objectPath = (IDfObjectPath)enumObjectPaths.nextElement();
                    
            IDfSysObject curSysObj = (IDfSysObject) session.getObject( objId );                                
            // Each folder path of the object gets the object's name appended, and the first result
            // under baseFolderPath is made relative. Example: base /Cab/Site with path
            // /Cab/Site/img and name a.png gives /Cab/Site/img/a.png, then /img/a.png, then
            // img/a.png. Null is returned when no path starts with the base.
            String fullPath = objectPath.getFullPath() + "/" + curSysObj.getObjectName();
          
            if( fullPath.startsWith( baseFolderPath ) )
            {
                  fullPath = fullPath.substring( baseFolderPath.length() );
                  if( fullPath.startsWith( "/" ) )
                     fullPath = fullPath.substring( 1 );
                  return fullPath;
            }
         } while(enumObjectPaths.hasMoreElements());
      }

      return null;
   }
   
   static private void addFolderToZip( ZipOutputStream out, String folderPath, IDfSession session) throws DfException, IOException
   {        
      IDfCollection collection = null;
      // The stack makes the walk depth-first, and a folder's children are popped in the reverse of
      // the order the query returned them.
      Stack zipfileStack = new Stack();
      IDfId folderId = session.getObjectByPath(folderPath).getObjectId();
      zipfileStack.push(folderId);

      while(!zipfileStack.isEmpty())
      {
         try
         {
            IDfId currentObjectId = (IDfId)zipfileStack.pop();
            // The entry path is worked out for folders too, though only documents use it.
            String objectEntry = getObjectPathInZip(session, currentObjectId, folderPath);        
            
            boolean isFolder = PcmUtil.isFolderType( currentObjectId.getId() );       
            if(isFolder)
            {
               DfQuery query = new DfQuery();
               String queryStr = "select r_object_id from dm_sysobject where folder(ID('" + currentObjectId.getId() + "'))";
               query.setDQL(queryStr);
               collection = query.execute(session,IDfQuery.DF_READ_QUERY);
               if(collection != null)
               {
                  while(collection.next())
                  {
                     IDfId containedID = collection.getId("r_object_id");
                     zipfileStack.push(containedID);
                  }      
                  // Closed right after the children are pushed, and closed again in finally, where
                  // a close failure is ignored and the variable is reset so the next pass starts
                  // with no open collection.
                  collection.close();
               }
            }
            else
            {   
               IDfDocument curDocument = (IDfDocument) session.getObject(currentObjectId);
               
               //skip files ending in .portlet
               if( !curDocument.getObjectName().endsWith(".portlet") )
               {
                  // Documents whose names end in .portlet are left out. Every other document is
                  // copied into its own entry in chunks of up to BUFFER bytes.
                  byte[] data = new byte[BUFFER];
                  BufferedInputStream origin = new BufferedInputStream(curDocument.getContent(), BUFFER);       
                  
                  ZipEntry entry = new ZipEntry(objectEntry);
                  out.putNextEntry(entry);
                  int count;

                  while ((count = origin.read(data, 0, BUFFER)) != -1)
                  {
                     out.write(data, 0, count);
                  }
                  origin.close();
               }
            }
         }
         catch(Exception e)
         {
            // A failure on any one object stops the whole walk.
            Trace.error( theClass, "Fail to add object to archieve.", e );
            PcmException pcme = new PcmException( Locale.getDefault(), IPcmException.PCM_ARCHIEVE_COULDNOT_CREATE, PcmZipUtil.class.getName(), null, null);
            pcme.initCause( e );
            throw pcme;
         }
         finally
         {
            try
            {
               if(collection != null)
                  collection.close();
            }
            catch(DfException e){}
            collection = null;
         }
      }
      out.close();
   }
}
