package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.type.IPcmBPMPortlet;
import com.seldevia.pcm.portlet.type.IPcmFolder;
import com.seldevia.pcm.portlet.type.IPcmPortletDefaultTranslation;
import com.seldevia.pcm.portlet.type.IPcmPortletDescriptor;
import com.seldevia.pcm.portlet.type.IPcmTopicPortlet;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.pb.aspect.interfaces.IPageBuilderAspect;
import com.seldevia.wcm.pb.type.IWcmBluePrint;
import com.seldevia.wcm.pb.type.IWcmFolderWithDescriptor;
import com.seldevia.wcm.pb.type.IWcmPageBuilderContent;
import com.seldevia.wcm.pb.type.IWcmPageBuilderContentTemplate;
import com.seldevia.wcm.pb.type.IWcmTranslationContent;

import java.util.HashMap;

/**
 * A factory class for constructing objects of an 'extended' type.
 *
 * This class makes object creation a class-returning behavior.
 * The returned object implements specified interface's methods.
 */
public class WcmTypedObjectFactory {
   /**
	* retrieve document
	* @param objectId document ID
	* @param session session of the repository to read from
	* @param app WCM's application context
	* @return a document of required type
	* @throws DfException
	*/
   public static IDfPersistentObject getObject(IDfId objectId,
											   IDfSession session,
											   IWcmAppContext app)
		   throws DfException  {

	   // initWcmObj calls init only on IWcmTypedObject instances. Other objects are returned as
	   // read.
	   IDfPersistentObject obj = session.getObject(objectId);
	   initWcmObj(obj, app);
	   return obj;
   }

   /**
	* @param objectId ID of the object to retrieve
	* @param strInterfacePath fully qualified Java interface name
	* @param session from the 'repository' to read from
	* @param app WCM's application context
	* @return object that implements named interface, representing requested object.
	* @throws DfException
	*/
   public static IDfPersistentObject getObject(IDfId objectId,
											   String strInterfacePath,
											   IDfSession session,
											   IWcmAppContext app)
		   throws DfException {

	   // The interface is resolved before init, so init runs on the instance that is returned,
	   // which may have been fetched again.
	   IDfPersistentObject obj = session.getObject(objectId);
	   obj = attachAspectInternal(obj, strInterfacePath, session, app);
	   initWcmObj(obj, app);
	   return obj;
   }

   /**
	* @param strQualification query to find the object
	* @param session specific to the 'repository' to query
	* @param app WCM's application context
	* @return A properly "casted" object, without attaching an aspect
	* @throws DfException
	*/
   public static IDfPersistentObject getObjectByQualification(String strQualification,
															  IDfSession session,
															  IWcmAppContext app)
		   throws DfException {

	   IDfPersistentObject obj = session.getObjectByQualification(strQualification);
	   // A null lookup result is returned as null, because initWcmObj ignores it.
	   initWcmObj(obj, app);
	   return obj;
   }

   /**
	* As above, but ensure named Java interface is present in the aspect list of the object,
	* and its type safe variant is returned.
	* @param strQualification query to find the object
	* @param session specific to the 'repository' to query
	* @param strInterfacePath fully qualified Java interface name
	* @param app WCM's application context
	* @return A properly "casted" object, with the mapped aspect attached if needed
	* @throws DfException
	*/
   public static IDfPersistentObject getObjectByQualification(String strQualification,
															  String strInterfacePath,
															  IDfSession session,
															  IWcmAppContext app)
		   throws DfException {

	   IDfPersistentObject obj = session.getObjectByQualification(strQualification);
	   // A null lookup result skips aspect handling and is returned as null.
	   obj = attachAspectInternal(obj, strInterfacePath, session, app);
	   initWcmObj(obj, app);
	   return obj;
   }

   /**
	* @param strTypeName object type describing the object to create.
	* @param session session of the repository
	* @param app WCM's application context
	* @return A new object of the specified type, needs to be casted to the specific type.
	* @throws DfException
	*/
   public static IDfPersistentObject newObject(String strTypeName,
											   IDfSession session,
											   IWcmAppContext app)
		   throws DfException {
	   // The object is not saved here; saving is left to the caller.
	   IDfPersistentObject obj = session.newObject(strTypeName);
	   obj.setString("a_controlling_app", "dm_wcm");
	   initWcmObj(obj, app);
	   return obj;
   }

   /** Create a new object, set its name, link it to a folder.
	*
	* @param strTypeName		Type of the object to create.
	* @param strObjectName		Name to assign to the created object.
	* @param strFolderSpec		Folder path to link this object to.
	* @param strInterfaceOrAspectName	Interface or Aspect name to attach to the object (valid for IDfSysObject only).
	*	For example, WcmFolder(IWcmFolder) or PcmFolder(IPcmFolder) aspects are applicable for folders, etc.
	* @param session			Session of the repository.
	* @param app				Application context object.
	* @return IDfPersistentObject representation of the newly created object.
	* @throws DfException
	* @see newObject
	*/
   public static IDfPersistentObject newObject(String strTypeName,
												String strObjectName,
												String strFolderSpec,
												String strInterfaceOrAspectName,
												IDfSession session,
												IWcmAppContext app)
		   throws DfException {
	   // strTypeName must name a sysobject type or this cast fails. The name and folder link are
	   // set before any save, so the first save stores them.
	   IDfSysObject obj = (IDfSysObject)session.newObject(strTypeName);
	   obj.setString("a_controlling_app", "dm_wcm");
	   obj.setObjectName(strObjectName);
	   obj.link(strFolderSpec);

	   // The last argument may be an interface name or an aspect name. A mapped interface is
	   // swapped for its aspect. Otherwise the argument is taken as the aspect name, and its
	   // interface, possibly null, is looked up.
	   if(strInterfaceOrAspectName != null){
		   String tAspectName = getAspectName(strInterfaceOrAspectName);
		   String strInterfacePath;

		   if(tAspectName != null){
			   strInterfacePath = strInterfaceOrAspectName;
			   strInterfaceOrAspectName = tAspectName;
		   }else{
			   strInterfacePath = getAspectInterface(strInterfaceOrAspectName);
		   }

		   // attachAspect saves the object itself. If it fails, the object is saved before the
		   // error is examined, so it is stored even when the error is rethrown.
		   // DFC_BOF_UNKNOWN_ASPECT falls back to fetching the object through the Java interface.
		   try{
			   obj = (IDfSysObject) attachAspect(obj, strInterfaceOrAspectName, session, app);
		   }catch(DfException dfe){
			   obj.save();
			   if(dfe.getMessageId().equals("DFC_BOF_UNKNOWN_ASPECT")){
				   obj = (IDfSysObject)session.getObjectWithInterface(obj.getObjectId(), strInterfacePath);
			   }else{
				   throw dfe;
			   }
		   }
	   }else{
		   // With no aspect requested, the object is saved here instead.
		   obj.save();
	   }

	   initWcmObj(obj, app);
	   return obj;
   }

   /**
	* This method attempts to create new object of the specified class.
	*
	* @param strTypeName type of the object to create
	* @param strInterfacePath fully qualified Java interface name
	* @param session session of the repository
	* @param app WCM's application context
	* @return new object implementing the named interface
	* @throws DfException
	*/
   public static IDfPersistentObject newObject(String strTypeName,
											   String strInterfacePath,
											   IDfSession session,
											   IWcmAppContext app)
		   throws DfException {

	   IDfPersistentObject obj = session.newObject(strTypeName);

	   try {
		   // If the new object does not already implement the interface, it is fetched again by ID
		   // through that interface. A class that cannot be loaded becomes
		   // WCM_E_INTERFACE_NOT_FOUND.
		   Class interfaceClass = Class.forName(strInterfacePath);
		   if(!interfaceClass.isInstance(obj)){
			   obj = session.getObjectWithInterface(obj.getObjectId(), strInterfacePath);
		   }
	   } catch (ClassNotFoundException cnfe) {
		   throw new WcmException(app.getWcmResourceBundle(), IWcmException.WCM_E_INTERFACE_NOT_FOUND, strInterfacePath, null, null);
	   }

	   initWcmObj(obj, app);
	   // Set after init and after any second fetch, so the value lands on the returned instance.
	   // Nothing is saved here.
	   obj.setString("a_controlling_app", "dm_wcm");
	   return obj;
   }

   /**
	* This method attached user specified aspect to the object passed in.
	* It will throw an exception if the operation failed
	* @param obj object to attach the aspect to
	* @param strAspectName Aspect Name
	* @param session session of the repository
	* @param app WCM's application context
	* @return a object with the aspect attached
	* @throws DfException
	*/
   public static IDfPersistentObject attachAspect(IDfPersistentObject obj,
												  String strAspectName,
												  IDfSession session,
												  IWcmAppContext app)
		   throws DfException {
	   // Validates the mapped Java interface by default.
	   return attachAspect(obj, strAspectName, session, app, true);
   }

   /**
	* This method attached user specified aspect to the object, and
	* saves it in the repository
	* Depending on validateInterface boolean flag it will verify either Java
	* interface mapping to the name of the aspect is validated, or not.
	*
	* @param obj Persistent object that is potentially will have aspect attached
	* @param strAspectName Aspect name to attach to the object
	* @param session session of the repository
	* @param app WCM's application context
	* @param validateInterface boolean flag that controls if Java interface mapped to
	* the aspect needs to be validated in the result of the retrieval
	* @return a object with all the operations in place
	* @throws DfException
	*/
   public static IDfPersistentObject attachAspect(IDfPersistentObject obj,
												  String strAspectName,
												  IDfSession session,
												  IWcmAppContext app,
												  boolean validateInterface)
		   throws DfException {
	   ((IPersistentObjectInternal)obj).attachAspect(strAspectName);
	   // obj must implement IPersistentObjectInternal and IDfSysObject for these casts. Immutable
	   // objects are not saved, and a checked-out object is saved with saveLock so it stays
	   // locked. Any save failure is rethrown as WCM_E_ATTACH_ASPECT with the original as cause.
	   try {
		   if(!((IDfSysObject) obj).isImmutable()){
		   		if(obj instanceof IDfSysObject && ((IDfSysObject)obj).isCheckedOut()){
		   			((IDfSysObject)obj).saveLock();
		   		}else{
			   		obj.save();
		   		}
		   }
	   } catch (DfException dfe) {
		   WcmException we = new WcmException(app.getWcmResourceBundle(), IWcmException.WCM_E_ATTACH_ASPECT, strAspectName, null, null);
		   we.initCause(dfe);
		   throw we;
	   }

	   // The caller's reference does not show the new aspect. The object is read again by ID, and
	   // that instance is returned.
	   IDfId objId = obj.getObjectId();
	   obj = session.getObject(objId);  //get object with the aspect

	   // Skipped when the aspect has no mapped interface or the interface class cannot be loaded.
	   // Otherwise an object without the interface fails with WCM_E_ATTACH_ASPECT.
	   if(validateInterface){	   //check that object does carry a valid Java type.
		   String strInterface = getAspectInterface(strAspectName);
		   if (strInterface != null) {
			   try {
				   Class interfaceClass = Class.forName(strInterface);
				   if(!interfaceClass.isInstance(obj)){
					   Trace.error("Failed to attach aspect '" + strAspectName + "' to object ID '" + objId.getId() + "'.", null);
					   throw new WcmException(app.getWcmResourceBundle(), IWcmException.WCM_E_ATTACH_ASPECT, strAspectName, null, null);
				   }
			   } catch (ClassNotFoundException cnfe) {
			   }
		   }
	   }

	   return obj;
   }

   /**
	* Check if the named aspect is attached to the specified object.
	* @param obj object to check
	* @param strAspectName Aspect name
	* @return true if aspect is present false if aspect is absent
	* @throws DfException
	*/
   public static boolean hasAspectAttached(IDfSysObject obj,
										   String strAspectName)
		   throws DfException {
	   // Exact, case-sensitive match on the aspect name, so strAspectName must be non-null. An
	   // object with no aspects gives false.
	   IDfList list = ((IPersistentObjectInternal)obj).getAspects();
	   for (int i = 0; i < list.getCount(); i++) {
		   if (strAspectName.equals(list.get(i)))
			   return true;
	   }
	   return false;
   }

   /**
	* Initialize the WCM object.
	* @param obj WCM object to initialize
	* @param app application context object
	*/
   private static void initWcmObj(IDfPersistentObject obj, IWcmAppContext app) {
	   if (obj != null && obj instanceof IWcmTypedObject) {
		   ((IWcmTypedObject) obj).init(app);
	   }
   }

   /**
	* Attaches the proper aspect to the object if strInterfacePath parameter is provided.
	* Returns type safe object with the correct interface to the caller
	* @param obj object to potentially attach an aspect to
	* @param strInterfacePath interface path to attach
	* @param session session used
	* @param app application context object
	* @return type safe and proper aspect attached object
	* @throws DfException
	*/
   private static IDfPersistentObject attachAspectInternal(IDfPersistentObject obj,
														   String strInterfacePath,
														   IDfSession session,
														   IWcmAppContext app)
		   throws DfException {
	   // Does nothing when either argument is null or the object already implements the interface.
	   if (strInterfacePath != null && obj != null) {
		   try {
			   Class interfaceClass = Class.forName(strInterfacePath);
			   if(!interfaceClass.isInstance(obj)){
				   // A mapped aspect is attached, falling back to the interface lookup when
				   // attaching fails with DFC_BOF_UNKNOWN_ASPECT. An unmapped interface goes
				   // straight to that lookup.
				   String strAspectName = getAspectName(strInterfacePath);
				   if (strAspectName != null) {
					   try{
							obj = attachAspect(obj, strAspectName, session, app);
					   }catch(DfException dfe){
						   if(dfe.getMessageId().equals("DFC_BOF_UNKNOWN_ASPECT")){
							   obj = session.getObjectWithInterface(obj.getObjectId(), strInterfacePath);
						   }else{
							   throw dfe;
						   }
					   }

				   }else{
					   obj = session.getObjectWithInterface(obj.getObjectId(), strInterfacePath);
				   }
			   }
		   } catch (ClassNotFoundException cnfe) {
			   // An interface class that cannot be loaded is reported as
			   // WCM_E_INTERFACE_NOT_FOUND.
			   throw new WcmException(app.getWcmResourceBundle(), IWcmException.WCM_E_INTERFACE_NOT_FOUND, strInterfacePath, null, null);
		   }
	   }

	   return obj;
   }

   
   /**
	* Provided an aspect name returns the Java interface name
	* mapped to that aspect
	* @param strAspectName aspect name
	* @return corresponding Java interface to the aspect name passed
	*/
   protected static String getAspectInterface(String strAspectName) {
	   // Returns null when the aspect is not mapped.
	   return (String) s_aspectInterfaces.get(strAspectName);
   }

   /**
	* Provided a Java interface name returns the aspect name associated
	* with that interface
	* @param strInterface interface name
	* @return aspect name
	*/
   protected static String getAspectName(String strInterface) {
	   // Returns null when the interface is not mapped.
	   return (String) s_aspectNames.get(strInterface);
   }

   /*
	* Adds mapping of the aspect name and its corresponding
	* Java interface name to all the supporting structures.
	*/
   private static void addAspectMapping(String strAspectName, String strInterface) {
	   // Keeps the two maps as inverses of each other. A repeated aspect or interface name would
	   // overwrite one entry and break that.
	   s_aspectInterfaces.put(strAspectName, strInterface);
	   s_aspectNames.put(strInterface, strAspectName);
   }

   /**
    * Filled only by the static initializer below and only read after class initialization.
    */
   private static final HashMap s_aspectInterfaces = new HashMap();
   private static final HashMap s_aspectNames = new HashMap(); //used to map interface to name

   //Static initializer. Do not change unless absolutely required
   static {
	   //aspect to interface name map
	   addAspectMapping("WcmContent", IWcmContent.class.getName());
	   addAspectMapping("WcmContentTemplate", IWcmContentTemplate.class.getName());
	   addAspectMapping("WcmFolder", IWcmFolder.class.getName());
	   addAspectMapping("WcmLayoutTemplate", IWcmLayoutTemplate.class.getName());
	   addAspectMapping("WcmPreviewTemplate", IWcmPreviewTemplate.class.getName());
	   addAspectMapping("WcmPublishingTemplate", IWcmPublishingTemplate.class.getName());
	   addAspectMapping("WcmRulesTemplate", IWcmRulesTemplate.class.getName());
	   addAspectMapping("WcmInstructions", IWcmInstructions.class.getName());
	   addAspectMapping("WcmFolderMap", IWcmFolderMap.class.getName());
	   addAspectMapping("WcmWebTemplate", IWcmWebTemplate.class.getName());
	   addAspectMapping("PageBuilderAspect", IPageBuilderAspect.class.getName());
	   addAspectMapping("WcmBluePrint", IWcmBluePrint.class.getName());
	   addAspectMapping("WcmPageBuilderContentTemplate", IWcmPageBuilderContentTemplate.class.getName());
	   addAspectMapping("WcmPageBuilderContent", IWcmPageBuilderContent.class.getName());
	   addAspectMapping("WcmTranslationContent", IWcmTranslationContent.class.getName());
	   addAspectMapping("WcmFolderWithDescriptor", IWcmFolderWithDescriptor.class.getName());
	   addAspectMapping("PcmFolder", IPcmFolder.class.getName());
	   addAspectMapping("PcmTopicPortlet", IPcmTopicPortlet.class.getName());
	   addAspectMapping("PcmBPMPortlet", IPcmBPMPortlet.class.getName());
	   addAspectMapping("PcmPortletDefaultTranslation", IPcmPortletDefaultTranslation.class.getName());
	   addAspectMapping("PcmPortletDescriptor", IPcmPortletDescriptor.class.getName());    
   }
}
