package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Message type ids shared by the central and probe servers. A listener registers for one id and
 * returns it from getModuleID, and the sender passes the same id with its data. Each value must
 * therefore be unique in this interface and equal on both servers, so changing a number means
 * changing it on both sides together.
 */
public interface DataTransferID {
    /**
     * 0 is also the default of an int field, so an id that was never set reads as ID_REQUEST.
     */
    public static final int ID_REQUEST = 0;// To send any ID request
    // (collected info, Alerts..)
    public static final int TOPOLOGY = 1;// To dump all the discovered objects
    public static final int EVENT = 2;// To handle all events from ServerSide to
    // Probeside
    public static final int COLLECT_DATA = 3;// Used for all collectData
    // request(Alternative for QQ)
    public static final int APPLN_DATA = 4;// Used for Probe Appln Server
    // Communication
    public static final int CONFIG = 5;// Used for Configuration mechanism
    // between Central Server and Probe
    // Server.
    public static final int COMMAND = 6;// Request to perfom any Remote
    // Operation(like Polling Operations
    // such as Polling,Threshold,Triggers)
    public static final int COLLECTED_INFO = 7;// Send Collected Data to Central
    // Server
    public static final int CONF_UPDATE = 8;// Send the Modified
    // Configuration(Threshold and Trigger
    // Information) to the SPP Server
    public static final int REGIONAL_SHUTDOWN = 9;// Should Shutdown the Probe
    // Server from the Centre Server
    public static final int SYSLOG = 10;// SysLog Operations(Read,Add,Delete
    // SysLog Filters)
    public static final int POLLED_DATA = 11;// Used for sending the(Minified)
    // polled data from Central Server to
    // Probe Server
    public static final int INETSERVICE = 12;// Used for sending the Inet
    // Service(like HTTP,FTP..) Data
    public static final int DOWNLOAD_REQUEST = 13;// used for deploying the patch
    // from Central Server to Probe.
    public static final int PATCH_VERSION = 14;// used for checking the Patch
    // Version.
    public static final int MIBBROWSER = 15;// Used for MibBrowser
    public static final int PROBE_STATUS = 16;// For checking the Probe status
    /**
     * EEDataACKListener registers for this id. On the SPP server (role 2) the payload is a map of
     * status to data ids; on role 1 it is a list of data ids.
     */
    public static final int DATA_ACK = 17;// For checking the Data Acknowledgment.
    public static final int DOWNLOAD_AT_STARTUP = 18;//EE - Used for requesting download of all Collection Data during probe startup
    public static final int DATADICTIONARY = 19;
    public static final int DATA_ARCHIVES = 20;
    public static final int LICENSE_CHECK= 21;
    public static final int NETWORKSHARE_CHECK = 22;
    public static final int MSP_REQUEST=23;
    public static final int MSP_RESPONSE=24;
    public static final int MSP_DEVICE_SCHEDULER = 25;
    public static final int WEB_SOCKET_CONNECTION = 26;
    public static final int SYNC_CENTRAL_USERENTITIES = 27; //sync Users for central during migration
    public static final int REPORTS = 28;
    /**
     * LAMA (29) ends the consecutive run from 0. The ids below are grouped in ranges by module
     * rather than numbered in sequence.
     */
    public static final int LAMA = 29;
	
	//EE Module Listener Ids
    
	public static final int EE_SETTINGS = 218;// To send meta data about ee settings
    public static final int DEVICETEMPLATE_CONFIG_EDITDELETE = 219;
    public static final int SYSLOG_EDIT = 220;
    public static final int EVENTLOGEDIT = 221;// To send eventlog data from server side to probe side
    public static final int TRAPEDIT = 222;// To send Trap data from server side to probe side
    public static final int CATEGORYADDITION = 223;// To send categories from server side to probe side
    public static final int CATEGORYDELETION = 224;// To Delete a category from server side to probe side
    public static final int CENTRALSTANDBYDETAILS = 225;
    /**
     * SCRIPTMONITORUPDATE (229) is declared before SCRIPTMONITORDELETE (228), and 226 and 227 are
     * not used here. Read every value, not only the last one declared, before picking a new
     * number.
     */
    public static final int SCRIPTMONITORUPDATE = 229;
    public static final int SCRIPTMONITORDELETE = 228;
	public static final int PPM_DOWNLOAD_REQUEST = 230;
	
	public static final int MICKEY_DATAOBJECT = 318;
    public static final int DEVICETEMPLATE_CONFIG_ADD = 319;//Configuration message, new device added for Discovery.
    public static final int DEVICETEMPLATE_CONFIG_GRAPHADDITION = 320;//EE - To Add Graph Details to a template, HTTPData
    public static final int CUSTOMFIELD_ADD = 321;// To send customfield data dict from server side to probe side 
    public static final int SYSLOG_ADDDELETE = 322;
    /**
     * Deprecated ids are still declared, so 323 and 324 stay taken. The eventlog notifications to
     * central use their own numbers, 362 and 363.
     */
    @Deprecated
    public static final int EVENTLOGADDITION = 323;//Eventlog Addition message from Probe Server
    @Deprecated
    public static final int EVENTLOGDELETION = 324;//Eventlog Deletion message from Probe Server
    public static final int TRAPADDITION = 325;//Trap Addition configuration message from Probe Server
    public static final int TRAPDELETION = 326;//Trap Deletion configuration message from Probe Server
    public static final int SERVICEDATA = 328;
    public static final int NTSERVICEDATA = 329;//Windows Service Template data
    public static final int PROCESSTEMPLATEDATA = 330;//Process Template Data
    public static final int FILEFOLDERTEMPLATEDATA = 331;//FileFolder Template Data
    public static final int IPSLA_MONITOR_DATA = 332;//IPSLA monitor Data
    public static final int PROCESS_MONITOR_DATA = 333;//Process Monitor Data
    @Deprecated
    public static final int NTSERVICES_MONITOR_DATA = 334;//Windows service monitor data
    public static final int FILEFOLDER_MONITOR_DATA = 335;//FileFolder monitor data
    public static final int ADMSSQLEXCHANGESERVICE_MONITOR_DATA = 336;//ADMSSQLEXCHANGESERVICE monitor data
    public static final int CUSTOMFIELDDATA = 337;//Custom Field Data
    public static final int INTF_THRESHOLD_DATA = 338;//Interface Threshold Data
    public static final int VMWARE_MONITOR_DATA = 339;//VMWARE update monitor data.
    public static final int DEVICETEMPLATE_VI_VMWARE_EDIT = 340;//VMware Resource/perfomance monitor Edit Data.
    public static final int SCRIPTMONITORADD = 341;//Script Monitor Add data
    public static final int HARDWARE_DATA = 342;
    
    public static final int UCS_DATA = 350;
    public static final int DATACENTER_DELETE = 353;
    public static final int  ADVANCE_MODE = 354; //Adv troubleshooting
    public static final int INSERT_QUERY = 355;//Adv Troubleshoot
    public static final int DEFAULT_INTERFACE = 356;//Interface Management
    /**
     * 349 sits below UCS_DATA (350) although it is declared after it. 343-348, 351 and 352 are not
     * used in this interface.
     */
    public static final int RERUN_ARCHIVE = 349;//Archive provisioning
    public static final int CENTRAL_DETAILS_UPDATE = 357;//EE - Central ip Details Update
    public static final int ADD_UPDATE_MICKEY = 358;
    public static final int UPDATE_INTERFACETEMPLATE = 359;//EE - Central send new interfacetemplate
    public static final int UPDATE_QUERY = 360;//EE - Central send update query

    public static final int WINDOWS_SERVICES_MONITOR_DATA= 361;
    
   
    
    public static final int EVENTLOG_ADDITION = 362;//Eventlog Addition notification to Central Server
    public static final int EVENTLOG_DELETION = 363;//Eventlog Deletion notification to Central Server
	public static final int XEN_MICKEY_DATAOBJECT = 364; //EE - XEN Mickey Data Object
	//ITOMEE
    public static final int NUTANIX_MICKEY_DATAOBJECT = 365;
    public static final int IPMI_MICKEY_DATAOBJECT = 366;	
    public static final int HYPERV_MICKEY_DATAOBJECT = 367;			 
    public static final int DEVICES_FIREWALL_MICKEY_DATAOBJECT = 368;			 
    public static final int INTERFACE_MICKEY_DATAOBJECT = 369;		
    public static final int DEVICE_MICKEY_DATAOBJECT = 370;		
    public static final int UCS_MICKEY_DATAOBJECT = 371;		
    public static final int SWITCH_STACK_MICKEY_DATAOBJECT = 372;		
    public static final int WIRELESS_MICKEY_DATAOBJECT = 373;		
    public static final int HARDWARE_MICKEY_DATAOBJECT = 374;		
    public static final int SDN_MICKEY_DATAOBJECT = 375;		
    public static final int STORAGE_MICKEY_DATAOBJECT = 376;		
    public static final int VIRTUALIZATION_MICKEY_DATAOBJECT = 377;		
    public static final int VMWARE_MICKEY_DATAOBJECT = 378;		
    public static final int NWPATH_MICKEY_DATAOBJECT = 379;		
    public static final int RCA_MICKEY_DATAOBJECT = 380;		
    public static final int PERFGROUP_MICKEY_DATAOBJECT = 381;		
    public static final int MERAKI_MICKEY_DATAOBJECT = 382;		
    public static final int WLC_MICKEY_DATAOBJECT = 383;		
    public static final int SUPPRESS_ALARM_MICKEY_DATAOBJECT = 384;		
    public static final int AGENT_MICKEY_DATAOBJECT = 385;
    public static final int FILE_ARCHIVING_SYNC = 386;
    public static final int AVAILABILITY_MICKEY_DATAOBJECT = 387;	
	//User Management Ids
    public static final int USER_MGMT_USER = 400;//User Management user data from Central Server to SPP
    public static final int USER_MGMT_UPDATE_CONTACT = 401; //User Management customer contact details from Central Server to SPP
    public static final int AD_DETAILS = 402;//Active Directory Server details from Central Server to SPP
    public static final int RADIUS_DETAILS = 403;//Radius Authentication Server details from Central Server to SPP
    public static final int USER_MGMT_CHANGE_PASSWORD = 404;//User Management Changed password from SPP to Central Server
    public static final int EXTERNAL_KEYS = 405;//External Keys from Central Server to SPP
    public static final int TRUSTED_CERTS = 406;//Trusted Certs from Central Server to SPP
    public static final int ROLE_MGMNT = 407;//Role and permissions from Central Server to SPP
    public static final int SYNC_DATA = 408;//Sync data from Central to SPP
    
    /**
     * 450 is declared inside the 400-423 user management run but lies outside it, and 409 follows
     * it.
     */
    public static final int MO_UPDATE = 450;

    public static final int PERFORMANCE_MONITOR_ASSOCIATION = 409;//Performance Monitors association update from central to SPP
    
    //User Management - Admin Settings Data - need to send client specific info from central server to probe
    public static final int MAIL_SERVER_SETTINGS = 410; 
    public static final int SMS_SETTINGS = 411;
    public static final int PROXY_SERVER_SETTINGS = 412;
    public static final int REBRANDING_SETTINGS = 413;
    public static final int OAUTH_PROVIDER = 414;
    public static final int EE_USER_SYNC_MIGRATION = 420;//Central to remote sync for command
    public static final int EE_USER_ENTITIES_MIGRATION = 421;
    public static final int USER_MGMT_ENTITIES = 422;
    public static final int USER_MODULES_SYNC = 423;
	    //MSP
    public static final int MSP_EDITION = 530;
    public static final int REBRAND_CUSTOMER = 531;
    public static final int IMMEDIATE_REQUEST = 532;
    public static final int DELETE_DOMAIN = 533;
    public static final int UPDATE_DOMAIN = 534;
    public static final int USER_MGMT_UPDATE_PASSWORD_POLICY = 535;
    public static final int USER_MGMT_UPDATE_LANGUAGE = 536;
    public static final int CUSTOMER_LICENSE_COUNT_UPDATE = 537;
	
	//Business View/Group Ids
    public static final int BUSINESSVIEW_ADD = 550;// EE- Send  view information from central to probeside
    public static final int BUSINESSVIEW_UPDATE = 551;// EE- Update view information from central to probeside
    public static final int BUSINESSVIEW_DELETE = 552;// EE- Delete view information from central to probeside
    public static final int BUSINESSVIEW_SAVE = 553;// EE- Save view information from central to probeside

    public static final int GROUP_ADD = 554;// EE- Send Group information from central to probeside
    public static final int GROUP_UPDATE = 555;// EE- Update Group information from central to probeside
    public static final int GROUP_DELETE = 556;// EE- Delete Group information from central to probeside
        
    public static final int NAT_UPDATE = 557;// Update probeIP of the probe, since probes are behind a NAT device

    public static final int HYPERV_CENTRAL_SYNC = 559;// Sync Central details to virtualization probe
    public static final int PERFGROUP_MONITOR_ASSOCIATION = 560;//PerfGroup details sync while migrating to ITOM


    public static final int URL_MONITOR_DATA = 561;//URL Monitor data sync from Central to probe from ITOM
    
    
    public static final int LAMA_GROUPNAMES = 562; //LAMA Edit data enity change 

    public static final int ALARMPROFILE = 563;// Send alarm profile info.; central to probe from ITOM
    
    //Tuning PostgreSQL
    public static final int DBANALYZER_ADD = 564;
    /**
     * 568 is declared before 566 and 567, and 565 is not used here.
     */
    public static final int INSTANCEDATA_UPDATE = 568;
    
    public static final int KEMPCHILD_MO_ADDITION = 566;
    public static final int KEMPCHILD_MAPPING_ID = 567;
    
	//OpUtils
    @Deprecated
    public static final int OPUTILS_SPM = 700; // Used for OpUtils SPM
    @Deprecated
    public static final int OPUTILS_IPAM = 701; // Used for OpUtils IPAM
    /**
     * Numbers are grouped by product: OpUtils jumps from 700-701 to 1501-1502, NCM uses 2600-2611,
     * NFA 3101, FWA 4100 and APM 5001.
     */
    public static final int OPUTILS_SPM_SYNC = 1501; // Used for distributing the Out of Sync Details
    public static final int OPUTILS_IPAM_SYNC = 1502; // Used for distributing the Mickey details for only IPAM monitor
    public static final int NCM_DEVICE_DETAILS = 2600;
    public static final int NCM_START_UP_DOWNLOAD = 2601; // Used for NCM Edition
    public static final int NCM_SETTINGS_DATA_TOPROBES = 2602; //To send NCM settings to probes
    public static final int NCM_DEVICE_TEMPLATE_TRANSFER = 2603; // Local device profiler module
    public static final int NCM_PROBE_STATUS_UPDATE = 2604;
    public static final int NCM_INVENTORY_DATA_DISTRIBUTION = 2605;
    public static final int NCM_REPORTS_DATA_DISTRIBUTION = 2606;
    public static final int NCM_FIRMWARE_VULNERABILITY_DATA_DISTRIBUTION = 2607;
    public static final int NCM_START_UP_UPDATE = 2608; // Used for NCM Edition
    public static final int NCM_INTEGRATION_DATA_DISTRIBUTION = 2609; // For NCM Integration
    public static final int NCM_DEVICE_SYNC = 2610; // For NCM Determine Out of Sync Devices 
    public static final int NCM_CONFIGLET_DISTRIBUTION = 2611; // For Deploying Configlet
    public static final int NFA_DEVICE_DETAILS = 3101; // Used for NFA Edition
    public static final int FWA_INVENTORY = 4100;// Used for FWA Edition
    public static final int APM_PLUGIN = 5001;// Used for APM Edition
}
