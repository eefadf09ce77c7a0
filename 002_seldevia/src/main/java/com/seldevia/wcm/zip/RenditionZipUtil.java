/*
 * Packs a directory tree and a small metadata header into a zip archive, and extracts such
 * archives again while restoring the metadata. zip checks the paths and lists every file under the
 * primary rendition's directory. It writes the seven metadata fields as lines of header.dctm and
 * stores that header first, followed by the files, each named relative to the target directory.
 * unzip can pull out the header first and read it back through ReadHeader; UnzipArchiveFile then
 * extracts the remaining files and records them for getTotal and getFileInfo. All state lives in
 * instance fields, and failures end in plain returns.
 */
package com.seldevia.wcm.zip;

import com.seldevia.wcm.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class RenditionZipUtil
    implements IRenditionZip, IRenditionUnzip
{

    /**
     * Upper bound for every read in the copy loops.
     */
    public final int BUFFER_SIZE = 32768;
    public final int HEADER_SIZE = 512;
    public final int ARG_SIZE = 7;
    /**
     * zip names this entry with a leading separator, and unzip searches for exactly that form.
     */
    private final String HEADER_FILENAME = "header.dctm";
    /**
     * Single copy buffer used by both zip and unzip, so one instance must not run two operations
     * at once.
     */
    public byte buffer[];
    public String ArchiveFile;
    String primaryFileName;
    String primaryRenditionFileName;
    String objectID;
    String objectName;
    String versionNumber;
    String renditionFormat;
    /**
     * Base directory whose length zip strips from each file path to build entry names.
     * CheckAbsolutePath sets it, and ReadHeader restores it on unzip.
     */
    String absolutePath;
    boolean zipInfoReady;
    int totalEntries;
    /**
     * Holds the files written by the last unzip, in archive order. It is null until unzip runs, so
     * getFileInfo needs unzip first.
     */
    Vector unZippedEntriesList;
    /**
     * zip opens fileOut and zipOut, and ZipFilesToArchiveFile writes to them and closes them;
     * unzip reuses fileOut when it copies the header.
     */
    FileOutputStream fileOut;
    ZipOutputStream zipOut;
    FileInputStream fileIn;
    ZipInputStream zipIn;
    ZipFile ZippedFile;
    String HeaderPath;
    /**
     * The destination directory as passed to unzip, before any separator is appended; getFileInfo
     * strips this many characters.
     */
    String newLocation;
    boolean handleHeaderFile;

    public String getArchiveFile()
    {
        return ArchiveFile;
    }

    public String getPrimaryFileName()
    {
        return primaryFileName;
    }

    public String getPrimaryRenditionFileName()
    {
        return primaryRenditionFileName;
    }

    public String getObjectID()
    {
        return objectID;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public String getVersionNumber()
    {
        return versionNumber;
    }

    public String getRenditionFormat()
    {
        return renditionFormat;
    }
    
    public boolean getHandleHeaderFile()
    {
        return handleHeaderFile;
    }

    
    /**
     * Accepts only an absolute path and stores it in ArchiveFile. A null path throws inside the
     * try and yields false, leaving ArchiveFile unchanged.
     */
    private boolean CheckArchiveFile(String archivefile)
    {
        try
        {
        	File tempFile = new File(archivefile);
			if (!(tempFile.isAbsolute()) )
            {
                return false;
            }
            ArchiveFile = archivefile;
            return true;

        }
        catch(Exception e)
        {
            return false;
        }

    }

    /**
     * Accepts any absolute path, whether or not it exists, and stores it in absolutePath. A
     * relative or null path returns false and leaves the field unchanged.
     */
    private boolean CheckAbsolutePath(String absPathStr)
    {
        try
        {
        	
            File absPath = new File(absPathStr);
            
			if (!( absPath.isAbsolute()))
            {
                return false;
            }
			if( !( absPath.exists() ) ) {
			}
            absolutePath = absPathStr;
            return true;

        }
        catch(Exception e)
        {
            return false;
        }

    }

    public void setPrimaryFileName(String primaryFileName)
    {
        this.primaryFileName = primaryFileName;
    }

    /**
     * An accepted name also overwrites absolutePath as a side effect; zip later replaces that with
     * its target directory.
     */
    public boolean setPrimaryRenditionFileName(String primaryRenditionFileName)
    {
        if( !CheckAbsolutePath(primaryRenditionFileName) )
            return false;
        this.primaryRenditionFileName = primaryRenditionFileName;
        return true;
    }
    public void setObjectID(String objectID)
    {
        this.objectID = objectID;
    }

    public void setObjectName(String objectName)
    {
        this.objectName = objectName;
    }

    public void setVersionNumber(String versionNumber)
    {
        this.versionNumber = versionNumber;
    }
    public void setRenditionFormat( String renditionFormat )
    {
        this.renditionFormat = renditionFormat;
    }

    public int getTotal()
    {
        return totalEntries;
    }

    /**
     * Appends to the buffers rather than replacing their contents. Example: with newLocation
     * /tmp/out, the file /tmp/out/img/a.png adds img to parent and a.png to fileName, while a file
     * directly in /tmp/out adds nothing to parent.
     */
    public boolean getFileInfo( int index, StringBuffer parent, StringBuffer fileName )
    {
        if( index >= unZippedEntriesList.size() ) {
            return false;
        }
        
        File temp = (File)(unZippedEntriesList.elementAt( index ) );

        if( parent != null ) {
            String tempParent = temp.getParent();
            int len = newLocation.length();
            
            // skip the separator following the destination directory
            if( tempParent.length() > len ) {
                len++;
            }
            String newPath = tempParent.substring( len );
            if( newPath.length() > 0 ) {
               parent.append( newPath );
            }

        }
        if( fileName != null ) {
            fileName.append( temp.getName() );
        }


        return true;
    }

    
    public void setHandleHeaderFile( boolean handleIt )
    {
        handleHeaderFile = handleIt;
    }
    /**
     * Reads the seven lines in the order zip wrote them, overwriting the metadata fields including
     * absolutePath. A shorter file leaves the missing fields null, and the header file is deleted
     * after the read.
     */
    public boolean ReadHeader()
    {
        try
        {

            File headerFile = new File(HeaderPath);

            BufferedReader bufferedReader = new BufferedReader(new FileReader(headerFile));

            primaryFileName = bufferedReader.readLine();
            primaryRenditionFileName = bufferedReader.readLine();
            
            objectID =  bufferedReader.readLine();
            objectName = bufferedReader.readLine();
            versionNumber =  bufferedReader.readLine();
            renditionFormat = bufferedReader.readLine();
            absolutePath = bufferedReader.readLine();
            bufferedReader.close();

            headerFile.delete();

            return true;

        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Extracts each file entry of the ArchiveFile field beneath DestinationPath, joining paths by
     * plain concatenation. Every written file is listed and counted. It returns false on a missing
     * archive or any I/O error, possibly after some files were already written.
     */
    public boolean UnzipArchiveFile( String DestinationPath, String archiveFile )
    {
        try
        {
			File tempFile = new File(ArchiveFile);

            if( !tempFile.exists() )
            {
                return false;
            }

            ZippedFile = new ZipFile( ArchiveFile );
            
            Enumeration e = ZippedFile.entries();
            
            while( e.hasMoreElements() )
            {
                
                ZipEntry zipEntry = (ZipEntry) e.nextElement();
                
                String relativePath = zipEntry.getName();
                
                // Converting '/' lets the header test and the path building below use the platform
                // separator.
                relativePath = relativePath.replace('/', File.separatorChar);
                 
                if( handleHeaderFile )
                {
                    // Both forms are tested because zip stores the header with a leading
                    // separator, and unzip has already dealt with it.
                    if( relativePath.equals( HEADER_FILENAME ) || relativePath.equals( File.separatorChar + HEADER_FILENAME ) )
                    {
                        continue;
                    }
                }
                
                // No directories are created for directory entries; parent directories are made on
                // demand below.
                if (zipEntry.isDirectory())
                    continue;

				String finalPath = DestinationPath + relativePath;
                File destPath = new File( finalPath );
                // The canonical path resolves "..", so an entry /../etc/x joined to /tmp/out/
                // becomes /tmp/etc/x and is skipped.
                if( !isInsideDirectory( new File( DestinationPath ), destPath ) )
                {
                    continue;
                }
				File parentPath = new File( destPath.getParent() );
				if( !parentPath.exists() )
				{
				    boolean success = parentPath.mkdirs();
				    if( success )
				    {
						if( Trace.WCMUTIL )
						{
							Trace.println("RenditionZipUtil.getContent temporary file location: " +  parentPath.getPath() + " created");
						}
				    }             
                }
                
                FileOutputStream out = new FileOutputStream( finalPath );
                InputStream in = ZippedFile.getInputStream( zipEntry );
                 
	        	// read data to the end of the file
	        	
	        	int fileSize = (int) zipEntry.getSize();
	        	// Copies exactly the size recorded for the entry, in chunks of at most
	        	// BUFFER_SIZE; a recorded size of zero gives an empty file.
	        	while( fileSize > 0 ) {
				    
					int nRead = 0;
					
						nRead = in.read(buffer, 0,
							  Math.min(BUFFER_SIZE, fileSize)
						);
				
					// If the stream ends before the recorded size, copying stops and keeps what
					// was written.
					if (nRead == -1) {
						break;
					}    
					if( nRead > BUFFER_SIZE ) {
					    System.err.println( "Error unzipping file in UnzipArchvieFile. Exit" );
					    return false;
					} 
				       
				    
					out.write(buffer, 0, nRead);
					fileSize -= nRead;
				
				}

            	// Only files actually written are counted and listed; skipped entries appear in
            	// neither.
            	totalEntries++;
    			unZippedEntriesList.addElement(destPath);
                in.close();
                out.close();
            }
            
            ZippedFile.close();
            return true;

        }
        catch(IOException e)
        {
            return false;
        }

    }
    
    /**
     * Adding the separator stops /tmp/out from matching a sibling such as /tmp/outside. A
     * canonicalization IOException reaches the caller's catch, which returns false.
     */
    private boolean isInsideDirectory( File baseDir, File target ) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        if( !basePath.endsWith( File.separator ) )
            basePath = basePath + File.separator;
        return target.getCanonicalPath().startsWith( basePath );
    }

    /**
     * Appends every regular file depth first, with each directory's own files ahead of its
     * subdirectories' contents, in File.list order. needParent true starts from the parent of
     * RenditionFilePath; recursive calls pass false so that the path itself is listed.
     */
    public void GenerateFileList( Vector filelist, String RenditionFilePath, boolean needParent )
    {
	    File Primary = new File( RenditionFilePath );
	    String p;
	    if( needParent )
	        p = Primary.getParent();
	    else
	        p = Primary.getAbsolutePath();
 	        
 	    File currentDir = new File( p );
 	    
 	    String [] alllist = currentDir.list();
 	    int size = alllist.length;
 	    
 	    // Both arrays are sized for the case where every entry is of one kind; only the first
 	    // filecount and dircount slots get filled.
 	    File[] fileonly = new File[ size ];
 	    File[] dironly = new File[ size ]; 	    
 	    
 	    int filecount = 0;
 	    int dircount = 0;
 	    File temp;
 	    for( int i = 0; i < size; i++ ) 
 	    {
 	        temp = new File( currentDir, alllist[i] );
 	        if( ! temp.isDirectory() )
 	        {
 	            fileonly[filecount] = temp;
 	            filecount++; 
 	        }
            else
            {
 	            dironly[dircount] = temp;
 	            dircount++;
 	        }
 	    }
 	    
 	    // files of this directory first, then recurse into subdirectories
 	    int k;
 	    for( k = 0; k < filecount; k++ )
 	    {
 	        if( fileonly[k] != null )
 	            filelist.addElement( fileonly[k] );
 	    }
        
        for(int j = 0; j < dircount; j++)
        {
            if( dironly[j] != null )
                GenerateFileList(filelist, dironly[j].getAbsolutePath(), false);
        }
    }

   
    /**
     * Every file's absolute path must start with absolutePath, because the entry name is what
     * follows it. Example: absolutePath /data/out and file /data/out/sub/a.htm give entry
     * /sub/a.htm. Null or missing files are skipped, and any exception ends the method silently.
     */
    public void ZipFilesToArchiveFile(File archiveFile, Vector filelist, File headerdctm)
    {
        int count = 0;
        // The caller's vector is changed in place so that the header becomes the first entry.
        filelist.insertElementAt(headerdctm, 0);
        try
        {

    		Enumeration e = filelist.elements();
    		
    		while (e.hasMoreElements())
    		{
    			// count also rises for skipped entries, but index 0 always holds the header, so
    			// count > 1 means any later position.
    			count++;
    			
    			File tempFile = (File) e.nextElement();
				if( tempFile != null && tempFile.exists() )
				{
					String absPath= tempFile.getAbsolutePath();

					int len = absolutePath.length();
					String relativePath = absPath.substring(len);
					
					// the header file is only stored once, as the first entry
					if (count > 1)
					{
					    File file = new File(relativePath);
					    if (file.getName().equals(HEADER_FILENAME))
					        continue;
					}	


					ZipEntry zipAdd = new ZipEntry( relativePath );

					// no extra data: the absolute path bytes are no valid extra field, ZipFile rejects such an archive
					zipOut.putNextEntry(zipAdd);
					// A directory gets an entry with no data.
					if (tempFile.isDirectory())
						continue;


					FileInputStream in = new FileInputStream( tempFile );

					// Copies until read returns 0 or -1.
					while (true)
					{
						int nRead = in.read(buffer, 0, buffer.length);
						if (nRead <= 0)
							break;
						if( nRead > BUFFER_SIZE )
						{
						    System.err.println( "Error in ZipFileToArchiveFile. Exit" );
						    return;
						}
						zipOut.write(buffer, 0, nRead);
						
					}
					in.close();
				}
    		}
			
    		zipOut.close();
            fileOut.close();
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Returns without output when either path is relative or the archive already exists. Otherwise
     * it creates missing parent directories and opens the streams, lists the files, writes
     * header.dctm into the target directory and hands over to ZipFilesToArchiveFile. Any
     * exception, including a null metadata field reaching write, ends in a plain return.
     */
    public void zip(String targetDirPath, String outputArchiveFile)
    {

        try
        {

            Vector filelist = new Vector();
            
            if( !CheckArchiveFile(outputArchiveFile) )
                return;
            
         
            
            if( !CheckAbsolutePath(targetDirPath) )
                return;
            File ZipFile = new File(ArchiveFile);
			
            if( ZipFile.exists() )
            {
                return;
            }
			
			File parent = new File( ZipFile.getParent() );
			if( !(parent.exists() ) )
			{
				boolean success = parent.mkdirs();
				if( success )
				{
					if( Trace.WCMUTIL )
					{
						Trace.println("RenditionZipUtil.getContent temporary file location: " +  parent.getPath() + " created");
					}
				}                
			}
			
            // These streams stay open until ZipFilesToArchiveFile closes them, so that call must
            // come later.
            fileOut = new FileOutputStream(ArchiveFile);
            zipOut = new ZipOutputStream(fileOut);
 
            GenerateFileList(filelist, primaryRenditionFileName, true);
            File headerdctm = new File(absolutePath + File.separator + HEADER_FILENAME);

            // header lines are read back in the same order by ReadHeader
            BufferedWriter bufferWriter = new BufferedWriter( new FileWriter(headerdctm));
            
            bufferWriter.write( primaryFileName );
            bufferWriter.newLine();
	        bufferWriter.write( primaryRenditionFileName );
            bufferWriter.newLine();
            
            bufferWriter.write( objectID );
            bufferWriter.newLine();
            bufferWriter.write( objectName );
            bufferWriter.newLine();
            bufferWriter.write( versionNumber );
            bufferWriter.newLine();
            bufferWriter.write( renditionFormat );
            bufferWriter.newLine();
            // The last line has no trailing newline; readLine still returns it.
            bufferWriter.write( absolutePath );
            bufferWriter.flush();
            
            bufferWriter.close();

            ZipFilesToArchiveFile(ZipFile, filelist, headerdctm);

        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Requires absolute archive and destination paths and an existing archive; missing destination
     * directories are created first. With handleHeaderFile set, it extracts the header, loads the
     * fields through ReadHeader and deletes the file, and it stops when no header entry exists.
     * zipInfoReady is set only after a full success.
     */
    public void unzip(String destDirPath, String inputArchieveFile)
    {
        if( !CheckArchiveFile(inputArchieveFile) )
            return;
        
       if( !CheckAbsolutePath(destDirPath) )
            return;

        boolean bFound = false;
        // Stored before the separator is added, which matches the length arithmetic in
        // getFileInfo.
        newLocation = destDirPath;
        try
        {
			File parentPath = new File( destDirPath );
			if( !parentPath.exists() ) 
			{
				boolean success1 = parentPath.mkdirs();
				if( success1 )
				{
					if( Trace.WCMUTIL )
					{
						Trace.println("RenditionZipUtil.getContent temporary file location: " +  parentPath.getPath() + " created");
					}
				}              				
			}
           
            File archive = new File(ArchiveFile);
			
            if( !archive.exists() )
            {
                return;
            }

            // Lets entry names be appended directly; a path already ending in a backslash is left
            // as it is.
            if( destDirPath.endsWith("\\") == false )
                destDirPath = destDirPath + File.separator;

            if (handleHeaderFile == true)
            {
				String tempPath = destDirPath + HEADER_FILENAME;
				
				fileOut = new FileOutputStream( tempPath );
				
				fileIn = new FileInputStream( ArchiveFile );
				zipIn = new ZipInputStream( fileIn );

				while (true)
				{
					ZipEntry zipExtract = zipIn.getNextEntry();
					if ( zipExtract == null )
						break;

					// Matches only the name form zip writes, which carries a leading platform
					// separator.
					if( zipExtract.getName().equals( File.separator + HEADER_FILENAME ) )
					{
						bFound = true;
						// This resolves to the same file as tempPath, so HeaderPath names the copy
						// being written.
						File headerFile = new File( destDirPath, zipExtract.getName() );
						HeaderPath = headerFile.getAbsolutePath();
						String parent = headerFile.getParent();
						if (parent != null)
						{
							File parentFile = new File(parent);
							if( !parentFile.exists() )
							{
								boolean success2 = parentFile.mkdirs();
								if( success2 )
								{
									if( Trace.WCMUTIL )
									{
										Trace.println("RenditionZipUtil.getContent temporary file location: " +  parentFile.getPath() + " created");
									}
								}              								
							}

						}	

						while (true)
						{
							int nRead = zipIn.read(buffer, 0, buffer.length);
							if (nRead <= 0)
								break;
							if( nRead >= BUFFER_SIZE ) 
							{
							    System.err.println( "Error reading the header file. Exit" );
							    return;
							}							
							fileOut.write(buffer, 0, nRead);
						}

						fileOut.close();

						zipIn.closeEntry();
						zipIn.close();

						fileOut.close();
						break;
					}
				}

				// Without a header entry, nothing is extracted.
				if (bFound == false)
					return;

				boolean success = ReadHeader();
				if (success == false)
					return;

				// ReadHeader already asks for deletion; this repeats it in case the file is still
				// there.
				File headerdctm = new File(HeaderPath);
				if (headerdctm.exists())
					headerdctm.delete();

            }
            // A new list on each call; getFileInfo indexes into it.
            unZippedEntriesList = new Vector();
            boolean success = UnzipArchiveFile( destDirPath, ArchiveFile );
			
            if (success == false)
                return;

            zipInfoReady = true;
            
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Sets default metadata and a relative default ArchiveFile, allocates the shared buffer, and
     * turns header handling on by default.
     */
    public RenditionZipUtil()
    {
        buffer = new byte[BUFFER_SIZE];
        ArchiveFile = "./temp.zip";
        primaryFileName = "dctm_arp.doc";
        primaryRenditionFileName = "dctm_arp.htm";
        
        objectID = "0000000000000000";
        objectName = "dctm_arp";
        versionNumber = "0.0";
        renditionFormat = "Null";
        absolutePath = ".";
        zipInfoReady = false;
        totalEntries = 0;
        unZippedEntriesList = null;
        fileOut = null;
        zipOut = null;
        fileIn = null;
        zipIn = null;
        ZippedFile = null;
        HeaderPath = null;
        newLocation = null;
        handleHeaderFile = true;
    }

}
