/*
 * Routes numbered send and receive commands either to the partition they name or to the current
 * partition of the current partition set, and records any failure in one shared BMSStatus that
 * getBMSStatus exposes. createBMSCommand builds a command object for a type number, and send and
 * receive switch on the same numbers to pick a private handler. Each handler resolves the target
 * partition, copies the command's settings onto it and calls the matching ActivePartition
 * operation with the FormPresenter. Map commands load the named map set and map, trying a legacy
 * BMSFile first and the presenter's bundle producer second, and keep the result on the partition
 * so a later call can reuse it. sendPartitionSet switches which ActivePartitionSet later lookups
 * go through and caches sets by name, so a set's partitions can be named only after that set has
 * been sent.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.controller.bms.file.BMSFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BMSController
{
    /**
     * Controller-wide upper-case flag; setUpperCaseTranslation changes it only when it can pass
     * the new value on to a current partition.
     */
    private boolean                            isUpperCaseTranslation;

    /**
     * When true, the handlers write progress lines through trace, which goes to
     * formPresenter.dump; the constructor also passes the flag to the presenter and to the base
     * partition set.
     */
    private boolean                            isTrace;

    private FormPresenter                      formPresenter;

    /**
     * One status object shared by all handlers; each failure overwrites it through updateStatus,
     * and nothing in this class resets it on success, so getBMSStatus reports the most recent
     * failure.
     */
    private final BMSStatus                    bmsStatus                  = new BMSStatus(0, 0, null);

    /**
     * Partition sets loaded by sendPartitionSet, keyed by the name in the command; a name is
     * looked up here before any file is read, so a set that loaded once is reused from here
     * afterwards.
     */
    private Map<String, ActivePartitionSet>    activePartitionSets        = new HashMap<String, ActivePartitionSet>();

    /**
     * Set built in the constructor and returned for a null partition-set name; it is never stored
     * in activePartitionSets.
     */
    private ActivePartitionSet                 baseActivePartitionSet;

    /**
     * Set through which every partition lookup in this class goes; it starts as the base set and
     * is replaced only by sendPartitionSet.
     */
    private ActivePartitionSet                 currentActivePartitionSet;

    /**
     * Shorthand that turns off both upper-case translation and tracing.
     */
    public BMSController(FormPresenter formPresenter)
    {
        this(formPresenter, false, false);
    }

    /**
     * Tracing is switched on the presenter as well as here, and the base partition set gets the
     * same upper-case and trace flags, then becomes the current set so partition lookups work
     * before any sendPartitionSet call.
     */
    public BMSController(FormPresenter formPresenter, boolean isUpperCaseTranslation, boolean isTrace)
    {
        this.formPresenter = formPresenter;
        formPresenter.setTrace(isTrace);
        this.isTrace = isTrace;
        this.isUpperCaseTranslation = isUpperCaseTranslation;
        this.baseActivePartitionSet = new ActivePartitionSet(isUpperCaseTranslation, isTrace);
        this.currentActivePartitionSet = baseActivePartitionSet;
    }

    public boolean isUpperCaseTranslation()
    {
        return isUpperCaseTranslation;
    }

    /**
     * Applies a changed setting to the current partition of the current set; when there is no such
     * partition the call has no effect and the stored flag keeps its old value, so a later call
     * with the same argument tries again.
     */
    public void setUpperCaseTranslation(boolean isUpperCaseTranslation)
    {
        if (this.isUpperCaseTranslation != isUpperCaseTranslation)
        {
            if ((currentActivePartitionSet != null) && (currentActivePartitionSet.getCurrentActivePartition() != null))
            {
                currentActivePartitionSet.getCurrentActivePartition().setUpperCaseTranslation(
                        isUpperCaseTranslation);
                this.isUpperCaseTranslation = isUpperCaseTranslation;
            }
        }
    }

    /**
     * Can only turn translation on: it acts when the controller flag is false and the argument
     * true, and then calls the partition setter only if the partition's
     * isUpperCaseTranslationAndNotASIS reports false. The controller's own flag is left unchanged,
     * so a later call with the same arguments takes the same path.
     */
    public void setUpperCaseTranslationOnTransaction(boolean isUpperCaseTranslation)
    {
        if (!this.isUpperCaseTranslation && isUpperCaseTranslation)
        {
            if ((currentActivePartitionSet != null) && (currentActivePartitionSet.getCurrentActivePartition() != null))
            {
                if (currentActivePartitionSet.getCurrentActivePartition().isUpperCaseTranslationAndNotASIS() != isUpperCaseTranslation)
                    currentActivePartitionSet.getCurrentActivePartition().setUpperCaseTranslation(
                            isUpperCaseTranslation);
            }
        }
    }

    /**
     * Writes a fixed prefix line and then lets the presenter dump the exception itself.
     */
    private final void trace(Exception e)
    {
        trace("An exception occurred, e="); //$NON-NLS-1
        formPresenter.dump(e);
    }

    /**
     * Every trace line is prefixed with the class name so it can be told apart in the presenter's
     * dump output.
     */
    private final void trace(String str)
    {
        formPresenter.dump("BMSController: " + str); //$NON-NLS-1
    }

    public boolean isTrace()
    {
        return isTrace;
    }

    public FormPresenter getFormPresenter()
    {
        return formPresenter;
    }

    /**
     * A null name means the base set; any other name is looked up in activePartitionSets and
     * yields null if sendPartitionSet has not loaded that set.
     */
    private ActivePartitionSet getActivePartitionSet(String name)
    {
        if (name == null)
        {
            return baseActivePartitionSet;
        }
        else
        {
            return activePartitionSets.get(name);
        }
    }

    private void addActivePartitionSet(String name, ActivePartitionSet activePartitionSet)
    {
        activePartitionSets.put(name, activePartitionSet);
    }

    /**
     * This and getActivePartition both resolve within currentActivePartitionSet, so after
     * sendPartitionSet switches sets, partition names and the current partition refer to the new
     * set.
     */
    private ActivePartition getCurrentActivePartition()
    {
        return currentActivePartitionSet.getCurrentActivePartition();
    }

    private ActivePartition getActivePartition(String name)
    {
        return currentActivePartitionSet.getActivePartition(name);
    }

    /**
     * Sends control settings without a map. The target is resolved before any 'activate' change,
     * so a command that activates partition B and names no 'out' partition still writes to the
     * partition that was current beforehand. Either lookup failing stores code 65 and returns
     * false before the partition is touched.
     */
    private boolean sendControl(BMSSendControlCommand cmd)
    {
        ActivePartition activePartition = null;

        // Perform any 'out' partition activation
        String outPartition = cmd.getOutPartition();
        if (outPartition != null)
        {
            activePartition = getActivePartition(outPartition);
            if (activePartition == null)
            {
                bmsStatus.updateStatus(65, 0,
                        "Invalid 'out' partition specified: '" + outPartition + "'"); //$NON-NLS-1
                return false;
            }
        }
        else
        {
            activePartition = getCurrentActivePartition();
        }

        // Perform any 'activate' current active partition setting
        String partitionToActivate = cmd.getPartitionToActivate();
        if (partitionToActivate != null)
        {
            if (!currentActivePartitionSet.setCurrentActivePartition(partitionToActivate))
            {
                bmsStatus.updateStatus(65, 0,
                        "Invalid 'activate' partition specified: '" + partitionToActivate + "'"); //$NON-NLS-1
                return false;
            }
        }

        // sendControl takes only the presenter, so the command's settings reach the partition
        // solely through these setters and must be applied first.
        activePartition.setCursor(cmd.getCursor());
        activePartition.setFormfeed(cmd.isFormfeed());
        activePartition.setErase(cmd.getErase());
        activePartition.setControlCode(cmd.getControlCode());
        boolean status = activePartition.sendControl(formPresenter);
        if (!status)
        {
            // On failure the partition's own abend code, response codes and message are copied
            // into the shared status.
            bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(),
                    activePartition.getResponseCode2(), activePartition.getStatusMessage());
            if (isTrace)
            {
                trace("SEND CONTROL failed, status=" + bmsStatus); //$NON-NLS-1
            }
        }

        if (isTrace)
        {
            trace("Returning from SEND CONTROL"); //$NON-NLS-1
        }

        return status;
    }

    /**
     * Resolves the target partition as sendControl does, copies the command settings including
     * accumulate, makes sure the requested map is loaded into that partition, then asks the
     * partition to send the data buffer; every failure returns false with bmsStatus updated.
     */
    private boolean sendMap(BMSSendMapCommand cmd)
    {
        if (isTrace)
        {
            trace("Called SEND MAP"); //$NON-NLS-1
        }

        ActivePartition activePartition = null;

        // Perform any 'out' partition activation
        String outPartition = cmd.getOutPartition();
        if (outPartition != null)
        {
            activePartition = getActivePartition(outPartition);
            if (activePartition == null)
            {
                bmsStatus.updateStatus(65, 0,
                        "Invalid 'out' partition specified: '" + outPartition + "'"); //$NON-NLS-1
                return false;
            }
        }
        else
        {
            activePartition = getCurrentActivePartition();
        }

        // Perform any 'activate' current active partition setting
        String partitionToActivate = cmd.getPartitionToActivate();
        if (partitionToActivate != null)
        {
            if (isTrace)
            {
                trace("Attempting to make partition named '" + partitionToActivate + "' the active partition"); //$NON-NLS-1
            }
            // Activation changes only which partition later default commands use; this call still
            // writes to the activePartition chosen above.
            if (!currentActivePartitionSet.setCurrentActivePartition(partitionToActivate))
            {
                if (isTrace)
                {
                    trace("The partition specified is invalid"); //$NON-NLS-1
                }
                bmsStatus.updateStatus(65, 0,
                        "Invalid 'activate' partition specified: '" + partitionToActivate + "'"); //$NON-NLS-1
                return false;
            }
        }

        if (isTrace)
        {
            trace("The active partition is '" + activePartition.getName() + "'"); //$NON-NLS-1
        }

        activePartition.setCursor(cmd.getCursor());
        activePartition.setFormfeed(cmd.isFormfeed());
        activePartition.setErase(cmd.getErase());
        activePartition.setControlCode(cmd.getControlCode());
        activePartition.setAccumulate(cmd.isAccumulate());

        if (isTrace)
        {
            trace("Cursor=" + cmd.getCursor() + ", formfeed=" + cmd.isFormfeed() + ", erase=" + cmd.getErase() + ", control code=" + cmd.getControlCode() + ", accumulate=" + cmd.isAccumulate()); //$NON-NLS-1,2,3,4,5,6,7
        }

        // Determine if the mapSet is currently active on this partition;
        // if it is we can save having to load the map
        String mapSetName = cmd.getMapSet();
        String mapName = cmd.getName();
        if (mapSetName == null)
        {
            // A command with map name MAP1 and no map set looks for a map set also called MAP1.
            mapSetName = mapName;
        }

        if (isTrace)
        {
            trace("Map name='" + mapName + "', mapSetName='" + mapSetName + "'"); //$NON-NLS-1,2
        }

        byte[] dataBuffer = cmd.getFrom();
        int dataLength = cmd.getLength();
        boolean mapOnly = cmd.isMapOnly();
        boolean dataOnly = cmd.isDataOnly();

        FormSetBundleInfo formSetBundleInfo = null;
        FormSetInfo formSetInfo = null;
        FormInfo formInfo = null;

        // Check to see if the map is already loaded into the active partition
        // (We may be only interested in data for this map)
        DisplayMapSetObject currentMapSet = activePartition.getMapSet();
        DisplayMapObject currentMap = activePartition.getMap();
        String currentMapSetName = (currentMapSet != null ? currentMapSet.getName() : ""); //$NON-NLS-1
        String currentMapName = (currentMap != null ? currentMap.getName() : ""); //$NON-NLS-1

        // The loaded map is reused only for a data-only send whose map set and map names both
        // equal the loaded ones ignoring case; e.g. dataOnly with MS1/MAP1 loaded and a request
        // for ms1/map1 skips loading, while a send that is not data-only reloads even the same
        // map.
        if (!dataOnly || !mapSetName.equalsIgnoreCase(currentMapSetName) || !mapName.equalsIgnoreCase(currentMapName))
        {
            if (isTrace)
            {
                trace("Active partition did not currently have this map loaded"); //$NON-NLS-1
            }

            BMSFile bmsFile = null;

            // Get the formSetBundlInfoProducer
            FormSetBundleInfoProducer formSetBundleInfoProducer = formPresenter.getFormProducer()
                    .getFormSetBundleInfoProducer();

            // Try to read it as a legacy BMS map set
            try
            {
                if (isTrace)
                {
                    trace("Attempting to open legacy BMS form file named '" + mapSetName + "'..."); //$NON-NLS-1
                }
                // Either the BMSFile constructor or getFormSetBundleInfo throwing IOException
                // sends control to the fallback; when both succeed bmsFile stays non-null and is
                // consulted first in the two lookups below.
                bmsFile = new BMSFile(mapSetName, isTrace, formPresenter.getDumpPrintWriter());
                formSetBundleInfo = bmsFile.getFormSetBundleInfo(formSetBundleInfoProducer);
            }
            catch (IOException e)
            {
                // Ignore any error silently; we will attempt to treat this as a new-style form file
                if (isTrace)
                {
                    trace("Could not open legacy BMS form file, attempting to open new form file..."); //$NON-NLS-1
                }
                try
                {
                    // A failure of this second read is swallowed; only the null check below
                    // decides, and its message carries the text of the first exception.
                    formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(mapSetName);
                }
                catch (IOException ee)
                {
                }

                // If we still don't have this, consider it an error
                if (formSetBundleInfo == null)
                {
                    bmsStatus.updateStatus("ABMM", 1, 0, //$NON-NLS-1
                            "Could not find BMS map set bundle: '" + mapSetName + "' (make sure that the filename is not mixed case), msg=" + e.getMessage()); //$NON-NLS-1
                    return false;
                }
            }
            if (isTrace)
            {
                trace("bmsFile=" + bmsFile); //$NON-NLS-1
            }

            // Get translated formSetInfo (layout) for this map set
            if (bmsFile != null)
            {
                // A legacy file may supply the layout itself; when it gives null, or there is no
                // legacy file, the bundle's own lookup by map set name is used.
                formSetInfo = bmsFile.getFormSetInfo(formSetBundleInfo, mapSetName);
            }
            if (formSetInfo == null)
            {
                formSetInfo = formSetBundleInfo.getFormSetInfo(mapSetName);
                if (formSetInfo == null)
                {
                    bmsStatus.updateStatus("ABMM", 1, 0, //$NON-NLS-1
                            "Could not find BMS map set: '" + mapSetName + "', make sure that the filename is not mixed case"); //$NON-NLS-1
                    return false;
                }
            }

            if (isTrace)
            {
                trace("formSetInfo=" + formSetInfo); //$NON-NLS-1
            }

            // Get map information for the map we are looking for coming from the formSetInfo
            if (bmsFile != null)
            {
                // Same order as for the layout: the legacy file first, then the form set's own
                // lookup by map name, which reports code ABMO if it also fails.
                formInfo = bmsFile.getFormInfo(formSetBundleInfo, formSetInfo, mapName);
            }
            if (formInfo == null)
            {
                formInfo = formSetInfo.getFormInfo(mapName);
                if (formInfo == null)
                {
                    bmsStatus.updateStatus("ABMO", 1, 0, "Could not find BMS map: '" + mapName + "'"); //$NON-NLS-1
                    return false;
                }
            }

            if (isTrace)
            {
                trace("formInfo=" + formInfo); //$NON-NLS-1
            }

            // Build the display objects for the map set and the map
            DisplayMapSetObject newDisplayMapSet = DisplayMapSetObject.createDisplayMapSetObject(formSetBundleInfo,
                    formSetInfo);
            DisplayMapObject newDisplayMap = DisplayMapObject.createDisplayMapObject(newDisplayMapSet, formInfo);

            // Load the new map set and map into the partition
            activePartition.setMap(newDisplayMapSet, newDisplayMap);
        }

        // Perform the send map operation
        boolean status = activePartition.sendMap(formPresenter, dataBuffer, dataLength, mapOnly, dataOnly);

        // Set error status
        if (!status)
        {
            bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(),
                    activePartition.getResponseCode2(), activePartition.getStatusMessage());
            if (isTrace)
            {
                trace("SEND MAP failed, status=" + bmsStatus); //$NON-NLS-1
            }
        }

        if (isTrace)
        {
            trace("Returning from SEND MAP"); //$NON-NLS-1
        }

        return status;
    }

    /**
     * Reads input into a map. The partition comes from the 'in' name or the current partition;
     * there is no 'activate' step. Unlike sendMap, a loaded map is reused whenever both names
     * match ignoring case, whatever the data-only setting. Returns null on any failure after
     * updating bmsStatus.
     */
    private BMSReceiveResult receiveMap(BMSReceiveMapCommand cmd)
    {
        ActivePartition activePartition = null;

        // Perform any 'in' partition activation (i.e., set the active partition)
        String inPartition = cmd.getInPartition();
        if (inPartition != null)
        {
            activePartition = getActivePartition(inPartition);
            if (activePartition == null)
            {
                bmsStatus.updateStatus(65, 0,
                        "Invalid 'in' partition specified: '" + inPartition + "'"); //$NON-NLS-1
                return null;
            }
        }
        else
        {
            activePartition = getCurrentActivePartition();
        }

        // Determine if the mapSet is currently active on this partition;
        // if it is we can save having to load the map
        String mapSetName = cmd.getMapSet();
        String mapName = cmd.getName();
        if (mapSetName == null)
        {
            mapSetName = mapName;
        }

        // The partition may not have any map loaded yet
        DisplayMapSetObject currentMapSet = activePartition.getMapSet();
        DisplayMapObject currentMap = activePartition.getMap();
        String currentMapSetName = (currentMapSet != null ? currentMapSet.getName() : ""); //$NON-NLS-1
        String currentMapName = (currentMap != null ? currentMap.getName() : ""); //$NON-NLS-1

        // mapSetName is null here only when the command gave neither a map set nor a map name;
        // loading is then skipped and the partition's existing map is used.
        if (mapSetName != null)
        {
            if (!mapSetName.equalsIgnoreCase(currentMapSetName)
                    || !mapName.equalsIgnoreCase(currentMapName))
            {
                BMSFile bmsFile = null;

                // Get the formSetBundlInfoProducer
                FormSetBundleInfoProducer formSetBundleInfoProducer = formPresenter.getFormProducer()
                        .getFormSetBundleInfoProducer();

                FormSetBundleInfo formSetBundleInfo = null;
                FormSetInfo formSetInfo = null;
                FormInfo formInfo = null;

                // Try to read it as a legacy BMS map set
                try
                {
                    if (isTrace)
                    {
                        trace("Attempting to open legacy BMS form file named '" + mapSetName + "'..."); //$NON-NLS-1
                    }
                    bmsFile = new BMSFile(mapSetName, isTrace, formPresenter.getDumpPrintWriter());
                    formSetBundleInfo = bmsFile.getFormSetBundleInfo(formSetBundleInfoProducer);
                }
                catch (IOException e)
                {
                    // Ignore any error silently; we will attempt to treat this as a new-style form file
                    if (isTrace)
                    {
                        trace("Could not open legacy BMS form file, attempting to open new form file..."); //$NON-NLS-1
                    }
                    try
                    {
                        formSetBundleInfo = formSetBundleInfoProducer.readFormSetBundleInfo(mapSetName);
                    }
                    catch (IOException ee)
                    {
                    }

                    // If we still don't have this, consider it an error
                    if (formSetBundleInfo == null)
                    {
                        bmsStatus.updateStatus("ABMM", 1, 0, //$NON-NLS-1
                                "Could not find BMS map set bundle: '" + mapSetName + "' (make sure that the filename is not mixed case), msg=" + e.getMessage()); //$NON-NLS-1
                        return null;
                    }
                }

                // Get translated formSetInfo (layout) for this map set
                if (bmsFile != null)
                {
                    formSetInfo = bmsFile.getFormSetInfo(formSetBundleInfo, mapSetName);
                }
                if (formSetInfo == null)
                {
                    formSetInfo = formSetBundleInfo.getFormSetInfo(mapSetName);
                    if (formSetInfo == null)
                    {
                        bmsStatus.updateStatus("ABMM", 1, 0, //$NON-NLS-1
                                "Could not find BMS map set: '" + mapSetName + "', make sure that the filename is not mixed case"); //$NON-NLS-1
                        return null;
                    }
                }

                // Get map information for the map we are looking for coming from the formSetInfo
                if (bmsFile != null)
                {
                    formInfo = bmsFile.getFormInfo(formSetBundleInfo, formSetInfo, mapName);
                }
                if (formInfo == null)
                {
                    formInfo = formSetInfo.getFormInfo(mapName);
                    if (formInfo == null)
                    {
                        bmsStatus.updateStatus("ABMO", 1, 0, "Could not find BMS map: '" + mapName + "'"); //$NON-NLS-1
                        return null;
                    }
                }

                // Build the display objects for the map set and the map
                DisplayMapSetObject newDisplayMapSet = DisplayMapSetObject.createDisplayMapSetObject(formSetBundleInfo,
                        formSetInfo);
                DisplayMapObject newDisplayMap = DisplayMapObject.createDisplayMapObject(newDisplayMapSet, formInfo);

                // Load the new map set and map into the partition
                activePartition.setMap(newDisplayMapSet, newDisplayMap);
            }
        }

        // Perform the receive map operation
        byte[] dataBuffer = null;
        BMSReceiveResult receiveResult = null;
        // Terminal input is obtained through the presenter; otherwise the bytes and length carried
        // by the command are mapped.
        if (cmd.isTerminal())
        {
            // For ASIS input a request is fetched from the presenter first, the partition is
            // marked ASIS, and updateFormRequest applies the request to the current active
            // partition, which need not be the one named by 'in'.
            if (cmd.isASIS())
            {
                FormRequest formRequest = formPresenter.receiveRequest();
                activePartition.setASIS(cmd.isASIS());
                updateFormRequest(formRequest);
            }
            receiveResult = activePartition.receiveMap(formPresenter, cmd.isASIS());
        }
        else
        {
            dataBuffer = cmd.getFrom();
            int dataLength = cmd.getLength();
            receiveResult = activePartition.receiveMap(formPresenter, dataBuffer, dataLength);
        }

        // A null result is the failure signal, so the partition's status is copied into bmsStatus
        // before the null is returned.
        if (receiveResult == null)
        {
            bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(),
                    activePartition.getResponseCode2(), activePartition.getStatusMessage());
        }

        return receiveResult;
    }

    /**
     * Reads a big-endian unsigned 16-bit value; masking each byte with 0xff prevents sign
     * extension, so bytes 0x01 0xF4 give 256 + 244 = 500 rather than a negative number.
     */
    private int getShort(byte b[], int offset)
    {
        return ((((short) b[offset]) & 0xff) << 8) | (((short) b[offset + 1]) & 0xff);
    }

    /**
     * Turns each byte into the char with the same unsigned value (0 to 255), one char per byte, so
     * byte -23 becomes char 233. Reading past the array end throws ArrayIndexOutOfBoundsException.
     */
    private String getString(byte b[], int offset, int len)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; i++)
        {
            buf.append((char) (b[offset++] & 0xff));
        }
        return (buf.toString());
    }

    /**
     * Sends free text: resolves the target as sendControl does, also applies justify and
     * accumulate, installs or clears the header and trailer, cuts the data to the command length,
     * then calls sendText on the partition.
     */
    private boolean sendText(BMSSendTextCommand cmd)
    {
        if (isTrace)
        {
            trace("Called SEND TEXT"); //$NON-NLS-1
        }

        ActivePartition activePartition = null;

        // Perform any 'outPartition' partition activation (i.e., set the 'outPartition to send partition)
        String outPartition = cmd.getOutPartition();
        if (isTrace)
        {
            trace("outPartition='" + outPartition + "'"); //$NON-NLS-1
        }
        if (outPartition != null)
        {
            activePartition = getActivePartition(outPartition);
            if (activePartition == null)
            {
                bmsStatus.updateStatus(65, 0,
                        "Invalid 'out' partition specified: '" + outPartition + "'"); //$NON-NLS-1
                return false;
            }
        }
        else
        {
            activePartition = getCurrentActivePartition();
        }

        // Perform any 'activate' current active partition setting
        String partitionToActivate = cmd.getPartitionToActivate();
        if (partitionToActivate != null)
        {
            if (isTrace)
            {
                trace("Attempting to make partition named '" + partitionToActivate + "' the active partition"); //$NON-NLS-1
            }
            if (!currentActivePartitionSet.setCurrentActivePartition(partitionToActivate))
            {
                if (isTrace)
                {
                    trace("The partition specified is invalid"); //$NON-NLS-1
                }
                bmsStatus.updateStatus(65, 0,
                        "Invalid 'activate' partition specified: '" + partitionToActivate + "'"); //$NON-NLS-1
                return false;
            }
        }

        if (isTrace)
        {
            trace("Active partition=" + activePartition.getName()); //$NON-NLS-1
        }

        // Justify and accumulate are set in addition to the four settings sendControl applies.
        activePartition.setCursor(cmd.getCursor());
        activePartition.setFormfeed(cmd.isFormfeed());
        activePartition.setErase(cmd.getErase());
        activePartition.setControlCode(cmd.getControlCode());
        activePartition.setJustify(cmd.getJustify());
        activePartition.setAccumulate(cmd.isAccumulate());

        if (isTrace)
        {
            trace("Cursor=" + cmd.getCursor() + ", formfeed=" + cmd.isFormfeed() + ", erase=" + cmd.getErase() + ", control code=" + cmd.getControlCode() + ", justify=" + cmd.getJustify() + ", accumulate=" + cmd.isAccumulate()); //$NON-NLS-1,2,3,4,5
        }

        // Header and trailer share one layout: a 16-bit length in bytes 0-1, a substitution
        // character in byte 3 and the text from byte 4; byte 2 is not read. For example bytes 00
        // 03 xx 2A 41 42 43 give the header ABC with substitution character '*'.
        byte b[] = cmd.getHeader();
        if (b != null)
        {
            // Set header information
            int len = getShort(b, 0);
            char substChar = (char) ((int) b[3] & 0xff);
            String header = getString(b, 4, len);

            if (isTrace)
            {
                trace("header='" + header + "', substChar='" + substChar + "'"); //$NON-NLS-1,2
            }

            activePartition.setHeader(header, substChar);
        }
        else
        {
            // A command without a header clears the partition's header instead of leaving the
            // previous one in place; the trailer below follows the same rule.
            activePartition.clearHeader();
        }

        b = cmd.getTrailer();
        if (b != null)
        {
            // Set trailer information
            int len = getShort(b, 0);
            char substChar = (char) ((int) b[3] & 0xff);
            String trailer = getString(b, 4, len);

            if (isTrace)
            {
                trace("trailer='" + trailer + "', substChar='" + substChar + "'"); //$NON-NLS-1,2
            }

            activePartition.setTrailer(trailer, substChar);
        }
        else
        {
            activePartition.clearTrailer();
        }

        String from = cmd.getFrom();
        int dataLength = cmd.getLength();

        // Process data
        if (from != null)
        {
            // Ensure that the data doesn't exceed the dataLength.
            if (from.length() > dataLength)
            {
                from = from.substring(0, dataLength);
            }
        }

        if (isTrace)
        {
            trace("From='" + from + "', length=" + dataLength); //$NON-NLS-1
        }

        // Perform the send text operation
        boolean status = activePartition.sendText(formPresenter, from);
        if (!status)
        {
            bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(),
                    activePartition.getResponseCode2(), activePartition.getStatusMessage());
            if (isTrace)
            {
                trace("SEND TEXT failed, status=" + bmsStatus); //$NON-NLS-1
            }
        }

        if (isTrace)
        {
            trace("Returning from SEND TEXT"); //$NON-NLS-1
        }
        return status;
    }

    private boolean sendPage(BMSSendPageCommand cmd)
    {
        if (isTrace)
        {
            trace("Called SEND PAGE (no-op)"); //$NON-NLS-1
        }

        boolean status = true;

        // Command ignored for now

        if (isTrace)
        {
            trace("Returning from SEND PAGE"); //$NON-NLS-1
        }
        return status;
    }

    /**
     * Makes a partition set current and sends it to the presenter. A null name selects the base
     * set. A name already in activePartitionSets is reused without reading files; otherwise it is
     * loaded from a legacy BMSFile or, if that throws IOException, from the producer's
     * getPartitionSetInfo, then cached and made current. Returns false with code 16 when no
     * producer exists or 64 when neither source finds the set.
     */
    private boolean sendPartitionSet(BMSSendPartitionSetCommand cmd)
    {
        ActivePartitionSet activePartitionSet = null;

        String name = cmd.getName();
        activePartitionSet = getActivePartitionSet(name);

        if (activePartitionSet == null)
        {
            // Retrieve a partitionSetInfo for this partition set
            PartitionSetInfo partitionSetInfo = null;

            PartitionSetInfoProducer partitionSetInfoProducer = formPresenter.getPartitionSetProducer()
                    .getPartitionSetInfoProducer();
            // This check runs before any file read, so a missing producer fails the call even when
            // a legacy file exists.
            if (partitionSetInfoProducer == null)
            {
                bmsStatus.updateStatus(16, 0,
                        "Could not find partition set producer for: '" + name + "'"); //$NON-NLS-1
                return false;
            }

            BMSFile bmsFile = null;
            try
            {
                if (isTrace)
                {
                    trace("Attempting to open legacy BMS partition set file named '" + name + "'..."); //$NON-NLS-1
                }
                bmsFile = new BMSFile(name, isTrace, formPresenter.getDumpPrintWriter());
                partitionSetInfo = bmsFile.getPartitionSetInfo(partitionSetInfoProducer);
            }
            catch (IOException e)
            {
                if (isTrace)
                {
                    trace("Could not open legacy BMS partition set file, attempting to open new partition set file...");
                }
                partitionSetInfo = partitionSetInfoProducer.getPartitionSetInfo(name);
                if (partitionSetInfo == null)
                {
                    bmsStatus.updateStatus(64, 0,
                            "Invalid partition set specified: '" + name + "'"); //$NON-NLS-1
                    return false;
                }
            }

            // The new set gets this controller's trace flag; unlike the base set, it is not given
            // the upper-case flag.
            activePartitionSet = new ActivePartitionSet(name, partitionSetInfo,
                    isTrace);
            addActivePartitionSet(name, activePartitionSet);

            // Switching sets before sending means later partition lookups and
            // getCurrentActivePartition use the new set's partitions.
            currentActivePartitionSet = activePartitionSet;

            formPresenter.sendPartitionSet(partitionSetInfo);
        }
        else
        {
            currentActivePartitionSet = activePartitionSet;

            // A cached set is sent to the presenter again each time it is selected, using the info
            // stored when it was first loaded.
            formPresenter.sendPartitionSet(activePartitionSet.getPartitionSetInfo());
        }
        return true;
    }

    /**
     * Dispatches on the type numbers used by createBMSCommand: 1 to sendControl, 2 and 3 to
     * sendMap, 4 to sendPage, 5 to sendPartitionSet, 6 to 8 to sendText. Each cast relies on the
     * command object matching its type, as it does when createBMSCommand built it; any other type
     * stores code 16 and returns false.
     */
    public boolean send(BMSSendCommand sendCommand)
    {
        if (isTrace)
        {
            trace("Called send, type=" + sendCommand.getType()); //$NON-NLS-1
        }

        switch (sendCommand.getType())
        {
        case 1:
            return sendControl((BMSSendControlCommand) sendCommand);

        case 2:
            return sendMap((BMSSendMapCommand) sendCommand);

        case 3:
            return sendMap((BMSSendMapCommand) sendCommand);

        case 4:
            return sendPage((BMSSendPageCommand) sendCommand);

        case 5:
            return sendPartitionSet((BMSSendPartitionSetCommand) sendCommand);

        case 6:
            return sendText((BMSSendTextCommand) sendCommand);

        case 7:
            return sendText((BMSSendTextCommand) sendCommand);

        case 8:
            return sendText((BMSSendTextCommand) sendCommand);

        default:
            bmsStatus.updateStatus(16, 0,
                    "An unrecognized command was given to BMS controller"); //$NON-NLS-1
            if (isTrace)
            {
                trace("Returning from send with error"); //$NON-NLS-1
            }
            return false;
        }
    }

    /**
     * Types 17 and 18 go to receiveMap; every other type, including 19, which createBMSCommand
     * also builds, returns null without touching bmsStatus.
     */
    public BMSReceiveResult receive(BMSReceiveCommand receiveCommand)
    {
        switch (receiveCommand.getType())
        {
        case 17:
            return receiveMap((BMSReceiveMapCommand) receiveCommand);

        case 18:
            return receiveMap((BMSReceiveMapCommand) receiveCommand);

        default:
            return null;
        }
    }

    public boolean route(BMSRouteCommand routeCommand)
    {
        return false;
    }

    /**
     * Acts on the current partition of the current set only; on failure the partition's codes and
     * message are copied into bmsStatus.
     */
    public boolean purgeMessage()
    {
        ActivePartition activePartition = getCurrentActivePartition();
        if (isTrace)
        {
            trace("Called PURGE MESSAGE, active partition=" + activePartition.getName()); //$NON-NLS-1
        }

        boolean status = activePartition.purgeMessage(formPresenter);

        // Set error status
        if (!status)
        {
            bmsStatus.updateStatus(activePartition.getAbendCode(), activePartition.getResponseCode(),
                    activePartition.getResponseCode2(), activePartition.getStatusMessage());
            if (isTrace)
            {
                trace("PURGE MESSAGE failed, status=" + bmsStatus); //$NON-NLS-1
            }
        }

        if (isTrace)
        {
            trace("Returning from PURGE MESSAGE"); //$NON-NLS-1
        }

        return status;
    }

    public BMSStatus getBMSStatus()
    {
        return (BMSStatus) bmsStatus.clone();
    }

    /**
     * Builds an empty command for a type number; the same numbers drive send and receive. Types 3,
     * 7, 8 and 18 differ from 2, 6 and 17 only by constructor arguments, and an unknown number
     * returns null.
     */
    public static BMSCommand createBMSCommand(int type)
    {
        switch (type)
        {
        case 1:
            return new BMSSendControlCommand();
        case 2:
            return new BMSSendMapCommand();
        case 3:
            return new BMSSendMapCommand(true);
        case 4:
            return new BMSSendPageCommand();
        case 5:
            return new BMSSendPartitionSetCommand();
        case 6:
            return new BMSSendTextCommand();
        case 7:
            return new BMSSendTextCommand(true, false);
        case 8:
            return new BMSSendTextCommand(false, true);
        case 17:
            return new BMSReceiveMapCommand();
        case 18:
            return new BMSReceiveMapCommand(true);
        case 19:
            return new BMSReceivePartitionCommand();
        case 48:
            return new BMSRouteCommand();
        default:
            return null;
        }
    }

    /**
     * Applies a request to the current partition of the current set; receiveMap also calls it for
     * ASIS terminal input.
     */
    public void updateFormRequest(FormRequest request)
    {
        getCurrentActivePartition().updateFormRequest(formPresenter, request);
    }

    /**
     * This and getAID read from the current partition of the current set, so they follow any
     * sendPartitionSet or 'activate' change.
     */
    public int getCursorPosition()
    {
        return getCurrentActivePartition().getCursor();
    }

    public char getAID()
    {
        return getCurrentActivePartition().getPreviousAID();
    }
}
