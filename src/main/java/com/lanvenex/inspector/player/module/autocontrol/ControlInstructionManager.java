/*
 * Reads a semicolon-separated instruction script and drives a player through a
 * PlayerControllerProxy. Playback instructions are tied to stream positions and run one at a time:
 * processNextInstruction picks the next due one and either runs it now or posts it with a delay.
 * executeInstruction looks up an onHandle method by opcode and calls it by reflection; a true
 * result means the player must report back, and the matching event in onPlayerEvent calls
 * onAsyncInstComplete to move on. Real-time instructions are posted by wall-clock delay once
 * "prepared" arrives, an 800 ms loop re-aligns the pending delay with the reported position, and
 * pause or play events suspend or resume the posted work. initInstructionSets must be called
 * before the first "prepared" event for anything to run.
 */
package com.lanvenex.inspector.player.module.autocontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.model.DetectorDefinition;
import com.lanvenex.inspector.player.model.DetectorErrorInfo;
import com.lanvenex.inspector.utils.InspectLog;
import com.lanvenex.inspector.utils.ToastTips;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 自动控制指令管理器
 *
 * 约束:
 * 1. 每次处理，只保持一条最新的播放指令异步任务，其余同步执行
 * 2. 对于实时指令，直接丢入HandleQueue 延时执行
 */
class ControlInstructionManager {
    /**
     * Bound to the constructing thread's looper, or to the main looper when that thread has none;
     * every instruction runnable and the sync loop are posted here.
     */
    private Handler mHandler;
    private final PlayerControllerProxy mControlProxy;
    /**
     * Delayed real-time runnables that have not fired yet, kept so that stop can cancel them and
     * pause or play can suspend and repost them; real-time instructions posted for immediate run
     * are not added.
     */
    private List<InstructionRunnable> mRealTimePendings;
    /**
     * The single in-flight instruction; while it is non-null, processNextInstruction starts nothing
     * new. It is set for a delayed or immediate playback instruction, for a real-time instruction
     * when it runs, and for an idle wait.
     */
    private InstructionRunnable mPendingRunnable;
    /**
     * Playback instructions in script order, with timestamps as stream positions in ms; consumed
     * from the head and never re-sorted.
     */
    private final LinkedList<Instruction> mPlaytimeInstLists;
    /**
     * Real-time instructions, with timestamps as delays in ms counted from "prepared";
     * scheduleRealtimeInsts drains the whole list at once.
     */
    private final LinkedList<Instruction> mRealtimeInsts;
    /**
     * Script fields after the instruction block; switch-definition and open-video handlers use an
     * instruction's operand as an index into this list.
     */
    private final ArrayList<String> mExtras;
    /**
     * Maps opcode to handler method; filled by initInstExecutor, and an opcode with no entry is
     * logged and skipped.
     */
    private final SparseArray<Method> mInstExecutor;
    /**
     * Follows player events; IDLE before the first "prepared" and STOP after stop, completion or
     * error both make isShutdown true.
     */
    private STATE mState;

    /**
     * While playing, compares the wall time elapsed with the stream progress made for the pending
     * playback instruction every 800 ms; it reposts itself, so only stopInstAsyncRunnable ends the
     * loop.
     */
    private Runnable mInstAsyncRunnable = new Runnable() {
        @Override
        public void run() {
            syncPositionWithClock(mControlProxy.getPosition());
            mHandler.postDelayed(mInstAsyncRunnable, 800);
        }
    };


    private static final String TAG = "ControlInstructionManager";
    //实时指令 延时不超过该毫秒则立即执行
    private static final long REALTIME_INST_ALLOWANCE_ERROR = 50;
    //播放中调度 允许误差
    private static final long ALLOWANCE_ERROR_MILLS = 500;
    //播放中调度 补偿阈值
    private static final long COMPENSATE_THRESHOLD = 500;
    //seek单步值
    private static final long SEEK_SINGLE_STEP = 5 * 1000;
    //instrction set must big or equal than 1
    private final static int INST_SETS_OFFSETS = 1;
    /**
     * Each instruction has exactly three colon-separated fields: type flag, timestamp and hex
     * code.
     */
    private final static int INST_CODE_BLOCKS = 3;
    //播放中seek 列表中特殊值
    private final static int POSITION_START = -1;
    private final static int POSITION_END = -2;


    //快进单步
    private static final int STEP_FORWARD = 0x01;
    //快退单步
    private static final int STEP_BACKWARD = 0x02;
    //快进指定时长
    private static final int FAST_FORWARD = 0x03;
    //快退指定时长
    private static final int FAST_BACKWARD = 0x04;
    //跳转至片头/片尾
    private static final int SEEK_TO_START = 0x05;
    private static final int SEEK_TO_END = 0x06;
    //播放
    private static final int PLAY = 0x10;
    //暂停
    private static final int PAUSE = 0x11;
    //停止操作
    private static final int STOP = 0x12;
    //空闲时间操作
    private static final int IDLE = 0x0;
    //提高清晰度
    private static final int INCREASE_DEF = 0x13;
    /**
     * isSwitchDef and isSpecialSwitchDef test opcodes by numeric range, so 0x13–0x15 and 0x16–0x18
     * must each stay contiguous.
     */
    private static final int DECREASE_DEF = 0x14;
    private static final int SWITCH_DEF = 0x15;
    private static final int SPECIAL_INCREASE_DEF = 0x16;
    private static final int SPECIAL_DECREASE_DEF = 0x17;
    private static final int SPECIAL_SWITCH_DEF = 0x18;
    /**
     * Volume opcodes all complete synchronously.
     */
    private static final int VOLUME_UP = 0x30;
    private static final int VOLUME_DOWN = 0x31;
    private static final int SWITCH_VOLUME = 0x32;
    private static final int REOPEN_PLAY = 0x40;
    private static final int OPEN_VID = 0x41;
    private static final int SIMC_ERR = 0x80;


    private enum STATE{
        IDLE,
        PLAYING,
        PAUSING,
        STOP
    }

    /**
     * One parsed instruction; opcode selects the handler and operand is its argument (seek amount,
     * delay, volume, extras index or error code).
     */
    private class Instruction {
        boolean isRealTime;
        long timestampMills; //实时指令表中，该值为毫秒 其余为position
        int opcode;
        long operand;
        /**
         * Stream position and elapsed realtime at the moment the instruction was last posted;
         * syncPositionWithClock and the suspend and resume paths derive the remaining delay from
         * them.
         */
        long scheduleOutPosition;
        long scheduleOutMills;

        @Override
        public String toString() {
            // Marks real-time as (R) and playback as (P) and prints the opcode in hex, matching
            // the script's code format.
            StringBuilder sb = new StringBuilder("Instruction{");
            sb.append("(").append(isRealTime ? "R" : "P").append(")");
            sb.append("timestampMills=").append(timestampMills);
            sb.append(", opcode=").append(String.format("%x", opcode));
            sb.append(", operand=").append(operand);
            sb.append('}');
            return sb.toString();
        }
    }


    /**
     * Wraps an instruction so it can be posted on the Handler. isFinished makes it one-shot, so a
     * second post of the same runnable does nothing. A null inst serves as an idle timer: when it
     * fires, executeInstruction(null) only clears mPendingRunnable and advances the playback
     * queue.
     */
    private class InstructionRunnable implements Runnable {

        InstructionRunnable(Instruction inst) {
            this.inst = inst;
        }

        Instruction inst;
        boolean isFinished;

        @Override
        public void run() {
            if (isFinished) {
                return;
            }
            isFinished = true;
            if (null != inst && inst.isRealTime) { //实时指令执行时作为当前待处理任务
                // Real-time instructions become pending only when they run, so an async result
                // such as seekComplete or play can be matched to them; this replaces any playback
                // instruction pending at that moment. A playback instruction still waiting for its
                // time is taken off the handler and queued again, to be scheduled afterwards.
                if (null != mPendingRunnable && null != mPendingRunnable.inst && !mPendingRunnable.isFinished) {
                    mHandler.removeCallbacks(mPendingRunnable);
                    mPlaytimeInstLists.addFirst(mPendingRunnable.inst);
                }
                mPendingRunnable = this;
            }
            executeInstruction(inst);
        }
    }

    //对于实时指令和播放时指令 设计如下
    //1. 实时指令直接丢入队列后 CallBack到时执行 不需要主动处理 执行完毕后回调
    //2. 播放指令因为要处理可能会出现的OnPause情况，所以不能直接丢入CallBackList 需要由 processNextInstruction 进行妥善处理
    //   每次系统callback只能处理一条指令，当callback时间或当前时间大于指令时间，就设置该指令进行处理
    //   executeInstruction 执行完指令后 如果传给UI需要先收到回调才可以接着下发下一条执行
    ControlInstructionManager(PlayerControllerProxy controllerProxy) {
        mControlProxy = controllerProxy;
        // Subscribes to the event names listed in collectRegisterEvent; the proxy then delivers
        // them to onPlayerEvent.
        mControlProxy.registerEvents(collectRegisterEvent());
        mPlaytimeInstLists = new LinkedList<>();
        mRealtimeInsts = new LinkedList<>();
        mExtras = new ArrayList<>();
        mInstExecutor = new SparseArray<>();
        mRealTimePendings = new ArrayList<>();
        // Looper.myLooper() is null on a thread without a looper, so the main looper is used
        // instead.
        Looper looper = Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper();
        mHandler = new Handler(looper);
        mState = STATE.IDLE;
    }

    /**
     * Expects "N;inst1;…;instN;extra0;…". For "2;0:1000:0305;1:0:1100;x" the count is 2, the first
     * is a playback FAST_FORWARD at position 1000 with operand 5, the second is a real-time PAUSE
     * at delay 0 with operand 0, and extras become ["x"]. A missing or non-numeric count, or too
     * few fields, returns with the previous sets untouched.
     */
    public void initInstructionSets(String instructionSet) {
        InspectLog.i(TAG, "initInstructionSets:" + instructionSet);
        if (TextUtils.isEmpty(instructionSet)) {
            return;
        }
        final String[] splits = instructionSet.split(";");
        // split drops trailing empty strings, so an input such as ";" yields an empty array.
        if (splits.length < INST_SETS_OFFSETS) {
            return;
        }

        int exceptInstSize;
        try {
            exceptInstSize = Integer.parseInt(splits[0]);
        } catch (NumberFormatException ignore) {
            return;
        }

        if (splits.length < exceptInstSize + INST_SETS_OFFSETS) {
            InspectLog.e(TAG, "failed to parse instructions, inst set size can not be less than:"
                    + (exceptInstSize + INST_SETS_OFFSETS) + ",but actually:" + splits.length);
            return;
        }

        // Earlier sets are cleared only after the header checks pass; one invalid instruction then
        // clears everything parsed so far, so a script loads completely or not at all.
        clearInstructionSets();
        for (int i = INST_SETS_OFFSETS; i < exceptInstSize + INST_SETS_OFFSETS; i++) {
            Instruction instruction = parseInstruction(splits[i]);
            if (null == instruction) {
                clearInstructionSets();
                InspectLog.e(TAG, "end parse with illegal instruction:" + splits[i]);
                return;
            }
            InspectLog.i(TAG, "[" + i + "]" + instruction);
            if (instruction.isRealTime) {
                mRealtimeInsts.add(instruction);
            } else {
                mPlaytimeInstLists.add(instruction);
            }
        }
        // Extras keep their script order and are indexed from 0 by instruction operands.
        mExtras.addAll(Arrays.asList(splits).subList(exceptInstSize + INST_SETS_OFFSETS, splits.length));
        if (!mPlaytimeInstLists.isEmpty() || !mRealtimeInsts.isEmpty()) {
            try {
                // getDeclaredMethod throws at the first missing name; entries already put stay in
                // the map, and the ones after it are never added.
                initInstExecutor();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**初始化 指令处理者列表*/
    private void initInstExecutor() throws NoSuchMethodException {
        // Each handler takes an Instruction and returns true when the action finishes later
        // through a player event, or false to advance at once. Lookup is by method name, so
        // renaming an onHandle method makes getDeclaredMethod throw here.
        mInstExecutor.put(IDLE, ControlInstructionManager.class.getDeclaredMethod("onHandleIdle", Instruction.class));
        mInstExecutor.put(STEP_FORWARD, ControlInstructionManager.class.getDeclaredMethod("onHandleStepForward", Instruction.class));
        mInstExecutor.put(STEP_BACKWARD, ControlInstructionManager.class.getDeclaredMethod("onHandleStepBackward", Instruction.class));
        mInstExecutor.put(FAST_FORWARD, ControlInstructionManager.class.getDeclaredMethod("onHandleFastForward", Instruction.class));
        mInstExecutor.put(FAST_BACKWARD, ControlInstructionManager.class.getDeclaredMethod("onHandleFastBackward", Instruction.class));
        mInstExecutor.put(SEEK_TO_START, ControlInstructionManager.class.getDeclaredMethod("onHandleSeekToStart", Instruction.class));
        mInstExecutor.put(SEEK_TO_END, ControlInstructionManager.class.getDeclaredMethod("onHandleSeekToEnd", Instruction.class));
        mInstExecutor.put(PLAY, ControlInstructionManager.class.getDeclaredMethod("onHandlePlay", Instruction.class));
        mInstExecutor.put(PAUSE, ControlInstructionManager.class.getDeclaredMethod("onHandlePause", Instruction.class));
        mInstExecutor.put(STOP, ControlInstructionManager.class.getDeclaredMethod("onHandleStop", Instruction.class));
        mInstExecutor.put(INCREASE_DEF, ControlInstructionManager.class.getDeclaredMethod("onHandleIncreaseDef", Instruction.class));
        mInstExecutor.put(DECREASE_DEF, ControlInstructionManager.class.getDeclaredMethod("onHandleDecreaseDef", Instruction.class));
        mInstExecutor.put(SWITCH_DEF, ControlInstructionManager.class.getDeclaredMethod("onHandleSwitchDef", Instruction.class));
        mInstExecutor.put(SPECIAL_INCREASE_DEF, ControlInstructionManager.class.getDeclaredMethod("onHandleSpecialIncreaseDef", Instruction.class));
        mInstExecutor.put(SPECIAL_DECREASE_DEF, ControlInstructionManager.class.getDeclaredMethod("onHandleSpecialDecreaseDef", Instruction.class));
        mInstExecutor.put(SPECIAL_SWITCH_DEF, ControlInstructionManager.class.getDeclaredMethod("onHandleSpecialSwitchDef", Instruction.class));
        mInstExecutor.put(VOLUME_UP, ControlInstructionManager.class.getDeclaredMethod("onHandleVolumeUp", Instruction.class));
        mInstExecutor.put(VOLUME_DOWN, ControlInstructionManager.class.getDeclaredMethod("onHandleVolumeDown", Instruction.class));
        mInstExecutor.put(SWITCH_VOLUME, ControlInstructionManager.class.getDeclaredMethod("onHandleSwitchVolume", Instruction.class));
        mInstExecutor.put(REOPEN_PLAY, ControlInstructionManager.class.getDeclaredMethod("onHandleReopen", Instruction.class));
        mInstExecutor.put(OPEN_VID, ControlInstructionManager.class.getDeclaredMethod("onHandleOpenVid", Instruction.class));
        mInstExecutor.put(SIMC_ERR, ControlInstructionManager.class.getDeclaredMethod("onHandleSimcErr", Instruction.class));
    }

    /**
     * Opcodes 0x13–0x18; onPlayerEvent uses this to treat a "prepared" event as the end of a
     * definition switch rather than a fresh start.
     */
    private boolean isSwitchDef(int instcode){
        return (instcode >= INCREASE_DEF && instcode <= SWITCH_DEF)
                || isSpecialSwitchDef(instcode);
    }

    /**
     * Field 0 equal to 1 marks a real-time instruction and any other integer a playback one. The
     * code field's first two hex digits are the opcode and the rest the operand, so at least three
     * digits are needed: "00" alone leaves an empty operand, which fails to parse and returns
     * null. The operand is parsed as an int, so values beyond int range return null too.
     */
    private Instruction parseInstruction(String rawInstruction) {
        if (TextUtils.isEmpty(rawInstruction)) {
            return null;
        }
        final String[] instFields = rawInstruction.split(":");
        if (instFields.length != INST_CODE_BLOCKS) {
            return null;
        }
        Instruction instruction = new Instruction();
        try {
            boolean isRealTime = 1 == Integer.parseInt(instFields[0]); //1 实时 0 回放
            long offsetMills = Long.parseLong(instFields[1]);
            String code = instFields[2];
            instruction.isRealTime = isRealTime;
            instruction.timestampMills = offsetMills;
            instruction.opcode = Integer.parseInt(code.substring(0, 2), 16);
            instruction.operand = Integer.parseInt(code.substring(2, code.length()), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        return instruction;
    }

    //对指令列表做检测
    private void fixAndCheckInstructions() {
        boolean hasError = false;
        long videoDuration = mControlProxy.getDuration();
        for (Instruction instruction : mPlaytimeInstLists) {
            if (instruction.isRealTime) {
                if (instruction.timestampMills < 0) {
                    hasError = true;
                    InspectLog.e(TAG, "instruction with illegal timestamp:" + instruction.timestampMills);
                    break;
                }
            } else {
                if (instruction.timestampMills == POSITION_START) {
                    instruction.timestampMills = mControlProxy.getStartPosition();
                } else if (instruction.timestampMills == POSITION_END) {
                    instruction.timestampMills = mControlProxy.getEndPosition();
                } else if (instruction.timestampMills < 0 || instruction.timestampMills > videoDuration) {
                    hasError = true;
                    InspectLog.e(TAG, "instruction with illegal timestamp:" + instruction.timestampMills);
                    break;
                }
            }
        }
        for (Instruction instruction : mRealtimeInsts) {
            if (instruction.isRealTime && instruction.timestampMills < 0) {
                hasError = true;
                InspectLog.e(TAG, "instruction with illegal timestamp:" + instruction.timestampMills);
                break;
            }
        }
        if (hasError) {
            clearInstructionSets();
        }
    }

    private void clearInstructionSets(){
        InspectLog.w(TAG, "clearInstructionSets");
        mRealtimeInsts.clear();
        mPlaytimeInstLists.clear();
        mExtras.clear();
    }

    /**
     * Each name is passed to the proxy's registerEvents; onPlayerEvent matches events against
     * these same strings.
     */
    private List<String> collectRegisterEvent() {
        List<String> detectorEvents = new ArrayList<>();
        detectorEvents.add(DetectorPlayerConstants.EventName.PREPARED);
        detectorEvents.add(DetectorPlayerConstants.EventName.PLAY);
        detectorEvents.add(DetectorPlayerConstants.EventName.PAUSE);
        detectorEvents.add(DetectorPlayerConstants.EventName.START_BUFFER);
        detectorEvents.add(DetectorPlayerConstants.EventName.END_BUFFER);
        detectorEvents.add(DetectorPlayerConstants.EventName.SEEK_COMPLETE);
        detectorEvents.add(DetectorPlayerConstants.EventName.STOP);
        detectorEvents.add(DetectorPlayerConstants.EventName.ERROR);
        detectorEvents.add(DetectorPlayerConstants.EventName.COMPLETION);
        detectorEvents.add(DetectorPlayerConstants.EventName.SWITCH_SECTION_END);
        return detectorEvents;
    }

    protected void onPlayerEvent(DetectorPlayerEvent event) {
        InspectLog.i(TAG, "onEvent " + event.getEvent());
        // The previous state lets play and pause tell a real PAUSING↔PLAYING transition from a
        // repeated event.
        final STATE old = mState;
        if (TextUtils.equals(DetectorPlayerConstants.EventName.PREPARED, event.getEvent())) {
            mState = STATE.PLAYING;
            //如果创建调度的prepared 就别执行了
            if (isSwitchDef(pendingOpcode())) {
                InspectLog.i(TAG, "switch def inst finished");
                onAsyncInstComplete();
            } else {
                InspectLog.i(TAG, "onPrepared, processNextInstruction");
                // First start: validate timestamps, start the sync loop, run or post the first due
                // playback instruction, then post every real-time instruction. A later "prepared"
                // that does not end a switch repeats this, but the real-time list is already
                // drained and processNextInstruction returns while something is pending.
                fixAndCheckInstructions();
                startInstAsyncRunnable();
                processNextInstruction();
                scheduleRealtimeInsts();
            }
        }else if (TextUtils.equals(DetectorPlayerConstants.EventName.PLAY, event.getEvent())) {
            mState = STATE.PLAYING;
            startInstAsyncRunnable();
            // A play event completes a pending PLAY; otherwise, coming from PAUSING, the suspended
            // timers are reposted.
            if (pendingOpcode() == PLAY) {
                InspectLog.i(TAG, "play inst finished");
                 onAsyncInstComplete();
            } else {
                 //暂停到播放
                if (old == STATE.PAUSING) {
                    resumeAllInstruction();
                }
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.PAUSE, event.getEvent())) {
            mState = STATE.PAUSING;
            stopInstAsyncRunnable();
            // A pause event completes a pending PAUSE; otherwise, coming from PLAYING, posted
            // instructions are removed so they do not fire during the pause.
            if (pendingOpcode() == PAUSE) {
                InspectLog.i(TAG, "pause inst finished");
                 onAsyncInstComplete();
            } else {
                //播放到暂停
                if (old == STATE.PLAYING) {
                    suspendAllInstructions();
                }
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.SEEK_COMPLETE, event.getEvent())) {
            // seekComplete ends a pending opcode in 0x01–0x06; other seeks are ignored.
            if (isFastSeek(pendingOpcode())) {
                InspectLog.i(TAG, "seek inst finished");
                onAsyncInstComplete();
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.SWITCH_SECTION_END, event.getEvent())) {
            // Special definition switches happen in two steps: the handler pauses and announces
            // "specialSectionStart", the switch itself is issued here on "specialSectionEnd", and
            // the following "prepared" completes it through isSwitchDef. For SPECIAL_SWITCH_DEF
            // the operand selects an mExtras entry, and an empty entry is skipped.
            if (isSpecialSwitchDef(pendingOpcode())) {
                InspectLog.i(TAG, "switch def inst start");
                switch (mPendingRunnable.inst.opcode) {
                    case SPECIAL_INCREASE_DEF:
                        mControlProxy.increaseDefinition();
                         break;
                    case SPECIAL_DECREASE_DEF:
                        mControlProxy.decreaseDefinition();
                        break;
                    case SPECIAL_SWITCH_DEF:
                        String ext = mExtras.get((int) mPendingRunnable.inst.operand);
                        if (!TextUtils.isEmpty(ext)) {
                            mControlProxy.switchDefinition(ext);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (TextUtils.equals(DetectorPlayerConstants.EventName.STOP, event.getEvent())
                || TextUtils.equals(DetectorPlayerConstants.EventName.COMPLETION, event.getEvent())
                || TextUtils.equals(DetectorPlayerConstants.EventName.ERROR, event.getEvent())) {
            // Terminal events cancel all posted work and drop every instruction set, so a later
            // "prepared" finds empty lists until initInstructionSets is called again.
            mState = STATE.STOP;
            if (null != mPendingRunnable) {
                mHandler.removeCallbacks(mPendingRunnable);
                mPendingRunnable = null;
            }
            for (InstructionRunnable runnable : mRealTimePendings) {
                mHandler.removeCallbacks(runnable);
            }
            mRealTimePendings.clear();
            stopInstAsyncRunnable();
            clearInstructionSets();
        }
    }

    /**实时指令丢入队列即可*/
    private void scheduleRealtimeInsts() {
        if (!mRealtimeInsts.isEmpty()) {
            while (!mRealtimeInsts.isEmpty()) {
                Instruction realtimeInst = mRealtimeInsts.pollFirst();
                if (null == realtimeInst) {
                    continue;
                }
                if (realtimeInst.timestampMills <= REALTIME_INST_ALLOWANCE_ERROR ) {
                    InspectLog.i(TAG, "scheduleRealtimeInsts immediately:" + realtimeInst);
                    mHandler.post(new InstructionRunnable(realtimeInst));
                } else {
                    InspectLog.i(TAG, "schedule new inst, delay(ms):" + realtimeInst.timestampMills + "," + realtimeInst);
                    InstructionRunnable run = new InstructionRunnable(realtimeInst);
                    mHandler.postDelayed(run, realtimeInst.timestampMills);
                    realtimeInst.scheduleOutMills = SystemClock.elapsedRealtime();
                    realtimeInst.scheduleOutPosition = 0;
                    mRealTimePendings.add(run);
                }
            }
        }
    }

    /**
     * IDLE before the first "prepared" and STOP after a terminal event; most handlers act only
     * when this is false.
     */
    private boolean isShutdown() {
        return mState == STATE.IDLE || mState == STATE.STOP;
    }

    /**
     * Does nothing when no instruction is pending; otherwise it removes any still-queued post of
     * that runnable so it cannot run late, then advances.
     */
    private void onAsyncInstComplete() {
        if (null != mPendingRunnable) {
            mHandler.removeCallbacks(mPendingRunnable);
            mPendingRunnable = null;
            processNextInstruction();
        }
    }

    /**
     * Reads the position once and walks the queue from the head. At position 10000, an instruction
     * at 10300 is within 500 and runs now, one at 12000 is posted with a 2000 ms delay, and one at
     * 9000 is more than 500 behind and is dropped with a log. Since both thresholds are 500, every
     * instruction falls into one of these three cases. The method stops after starting or posting
     * one instruction.
     */
    private void processNextInstruction() {
        if (isShutdown() || mPendingRunnable != null) {
            InspectLog.e(TAG, "schedule new inst failed at state " + mState.name());
            //如果当前有待处理指令，应该等待事件 onAsyncInstComplete后进行调度
            return;
        }
        long currentTimestamp = mControlProxy.getPosition();
        Instruction instruction;
        while ((instruction = mPlaytimeInstLists.poll()) != null) {
            if (Math.abs(instruction.timestampMills - currentTimestamp) <= ALLOWANCE_ERROR_MILLS) {
                InspectLog.i(TAG, "execute new inst at:" + currentTimestamp + " immediately:" + instruction);
                //消化允许误差范围的指令
                mPendingRunnable = new InstructionRunnable(instruction);
                // Run here, not through the handler: marked finished so no repost runs it again.
                mPendingRunnable.isFinished = true;
                instruction.scheduleOutMills = SystemClock.elapsedRealtime();
                instruction.scheduleOutPosition = currentTimestamp;
                executeInstruction(instruction);
                return;
            }
            //当前时间还没到 并且需要补偿的时候
            if (instruction.timestampMills > currentTimestamp + COMPENSATE_THRESHOLD) {
                InspectLog.i(TAG, "schedule new inst at:" + currentTimestamp + ",delay(ms):" + (instruction.timestampMills - currentTimestamp) + "," + instruction);
                mPendingRunnable = new InstructionRunnable(instruction);
                instruction.scheduleOutMills = SystemClock.elapsedRealtime();
                instruction.scheduleOutPosition = currentTimestamp;
                // The delay is counted in wall time; syncPositionWithClock reposts it when
                // playback progress drifts away from that clock.
                mHandler.postDelayed(mPendingRunnable, instruction.timestampMills - currentTimestamp);
                return;
            }
            InspectLog.e(TAG, "expired inst: abandon and try to fetch next");
        }
    }

    /**
     * A true handler result leaves the instruction pending and waits for its event. A false
     * result, a missing handler, a reflection error, or a null instruction from an idle timer
     * clears mPendingRunnable and calls processNextInstruction. Consecutive synchronous
     * instructions therefore recurse through these two methods. A real-time instruction that
     * completes synchronously also clears the pending slot and starts the next playback
     * instruction.
     */
    private void executeInstruction(Instruction instruction) {
        InspectLog.i(TAG, "try to execute instruction:" + instruction + ", at mills " + mControlProxy.getPosition());
        if (null != instruction) {
            Method method = mInstExecutor.get(instruction.opcode);
            if (null != method) {
                try {
                    // InvocationTargetException carries any exception the handler itself throws;
                    // it is logged and the chain advances.
                    boolean async = (boolean) method.invoke(this, instruction);
                    if (async) {
                        return;
                    }
                } catch (IllegalAccessException e) {
                    InspectLog.e(TAG, "IllegalAccessException" + e);
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    InspectLog.e(TAG, "InvocationTargetException" + e);
                    e.printStackTrace();
                }
            } else {
                InspectLog.e(TAG, "instruction with no handler:" + instruction);
            }
        }
        InspectLog.i(TAG, "fast instruction execute finished, processNextInstruction");
        mPendingRunnable = null;
        processNextInstruction();
    }

    /**
     * Removing the posts keeps them from firing while paused. For real-time runnables, the wall
     * time since posting is added to scheduleOutPosition; resume subtracts that from
     * timestampMills. A delay of 5000 paused after 2000 ms becomes a 3000 ms repost.
     */
    private void suspendAllInstructions() {
        InspectLog.w(TAG, "suspendAllInstructions");
        if (null != mPendingRunnable) {
            mHandler.removeCallbacks(mPendingRunnable);
        }
        for (InstructionRunnable runnable : mRealTimePendings) {
            mHandler.removeCallbacks(runnable);
            runnable.inst.scheduleOutPosition = runnable.inst.scheduleOutPosition + (SystemClock.elapsedRealtime() - runnable.inst.scheduleOutMills);
        }
    }

    /**
     * The pending instruction is reposted with its target position minus the current position and
     * re-anchored to the present clock; a pending idle wait is posted to end at once. Each real-time
     * runnable is reposted with its remaining delay, and one whose remaining delay is negative is
     * removed from tracking without running.
     */
    private void resumeAllInstruction() {
        InspectLog.w(TAG, "resumeAllInstruction");
        if (null != mPendingRunnable && null == mPendingRunnable.inst) {
            // An idle wait has no position to resume at; it ends with the pause.
            mHandler.post(mPendingRunnable);
        } else if (null != mPendingRunnable) {
            mPendingRunnable.inst.scheduleOutMills = SystemClock.elapsedRealtime();
            mPendingRunnable.inst.scheduleOutPosition = mControlProxy.getPosition();
            mHandler.removeCallbacks(mPendingRunnable);
            mHandler.postDelayed(mPendingRunnable, (mPendingRunnable.inst.timestampMills - mPendingRunnable.inst.scheduleOutPosition));
            InspectLog.d(TAG, "resume mPendingRunnable at:" + mControlProxy.getPosition() + ",delay(ms):" + (mPendingRunnable.inst.timestampMills - mPendingRunnable.inst.scheduleOutPosition) + "," + mPendingRunnable.inst);
        }

        Iterator<InstructionRunnable> its = mRealTimePendings.iterator();
        while (its.hasNext()) {
            InstructionRunnable runnable = its.next();
            mHandler.removeCallbacks(runnable);
            final long timeout = runnable.inst.timestampMills - runnable.inst.scheduleOutPosition;
            if (timeout < 0) {
                its.remove();
                continue;
            }
            mHandler.postDelayed(runnable, timeout);
            runnable.inst.scheduleOutMills = SystemClock.elapsedRealtime();
            InspectLog.d(TAG, "resume mRealTimePending at:"
                    + runnable.inst.scheduleOutPosition
                    + ",delay(ms):"
                    + (timeout)
                    + "," + runnable.inst);
        }
    }

    //第三个字段，都为指令执行结果的参数，可理解为指令可以带参数执行
    //00：空闲（闲置）时间
    private boolean onHandleIdle(Instruction instruction) {
        boolean async = false;
        if (instruction.operand > 0) {
            InstructionRunnable runnable = new InstructionRunnable(null);
            mPendingRunnable = runnable;
            mHandler.postDelayed(runnable, instruction.operand);
            async = true;
        }
        return async;
    }

    //快进5秒
    private boolean onHandleStepForward(Instruction instruction) {
        // Returns true so the chain waits for seekComplete; when shut down it returns false and
        // the queue moves on.
        if (!isShutdown()) {
            showToast("快进" + (SEEK_SINGLE_STEP / 1000) + "秒");
            mControlProxy.onSeekUnsafely(true, SEEK_SINGLE_STEP);
        } else {
            return false;
        }
        return true;
    }

    //快退5秒
    private boolean onHandleStepBackward(Instruction instruction) {
        if (!isShutdown()) {
            showToast("快退5秒");
            mControlProxy.onSeekUnsafely(false, SEEK_SINGLE_STEP);
        } else {
            return false;
        }
        return true;
    }

    //快进指定时长
    private boolean onHandleFastForward(Instruction instruction) {
        // The operand is the seek amount handed to onSeekUnsafely; 0 skips the seek and returns
        // false.
        if (instruction.operand > 0 && !isShutdown()) {
            showToast("正在进行快进快退能力检测");
            mControlProxy.onSeekUnsafely(true, instruction.operand);
        } else {
            return false;
        }
        return true;
    }

    //快退指定时长
    private boolean onHandleFastBackward(Instruction instruction) {
        if (instruction.operand > 0 && !isShutdown()) {
            showToast("正在进行快进快退能力检测");
            mControlProxy.onSeekUnsafely(false, instruction.operand);
        } else {
            return false;
        }
        return true;
    }

    //跳转至片头
    private boolean onHandleSeekToStart(Instruction instruction) {
        if (!isShutdown()) {
            showToast("跳至片头");
            mControlProxy.onSeekToStart();
            return true;
        }
        return false;
    }

    //跳转至片尾
    private boolean onHandleSeekToEnd(Instruction instruction) {
        if (!isShutdown()) {
            showToast("跳至片尾");
            mControlProxy.onSeekToEnd();
            return true;
        }
        return false;
    }

    //播放
    private boolean onHandlePlay(Instruction instruction) {
        // Acts only when paused; in any other state it returns false, so the chain does not wait
        // for a play event.
        if (mState == STATE.PAUSING) {
            showToast("播放");
            mControlProxy.onPlay();
            return true;
        }
        return false;
    }

    //暂停
    private boolean onHandlePause(Instruction instruction) {
        // Acts only while playing, mirroring onHandlePlay.
        if (mState == STATE.PLAYING) {
            showToast("暂停");
            mControlProxy.onPause();
            return true;
        }

        return false;
    }

    //停止
    private boolean onHandleStop(Instruction instruction) {
        // Returns true; the stop event that follows, if the player reports one, makes
        // onPlayerEvent cancel everything.
        if (!isShutdown()) {
            showToast("停止播放");
            mControlProxy.stop();
            return true;
        }
        return false;
    }

    //提升清晰度
    private boolean onHandleIncreaseDef(Instruction instruction) {
        // Completion comes from the next "prepared", which isSwitchDef recognises.
        if (!isShutdown()) {
            showToast("提高清晰度");
            mControlProxy.increaseDefinition();
            return true;
        }
        return false;
    }

    //降低清晰度
    private boolean onHandleDecreaseDef(Instruction instruction) {
        if (!isShutdown()) {
            showToast("降低清晰度");
            mControlProxy.decreaseDefinition();
            return true;
        }
        return false;
    }


    private boolean onHandleSwitchDef(Instruction instruction) {
        // The operand indexes mExtras for the target definition, which DetectorDefinition converts
        // for the toast.
        String ext = mExtras.get((int) instruction.operand);
        if (!isShutdown()) {
            showToast("切换清晰度为:" + DetectorDefinition.getCommonDefString(ext));
            mControlProxy.switchDefinition(ext);
            return true;
        }
        return false;
    }

    /**
     * First step of a special switch: pause and announce "specialSectionStart". Since the pending
     * opcode is not PAUSE, the pause event suspends posted work, and the switch waits for
     * "specialSectionEnd".
     */
    private boolean onHandleSpecialIncreaseDef(Instruction instruction) {
        if (!isShutdown()) {
            mControlProxy.onPause();
            mControlProxy.notifyStateChange(DetectorPlayerConstants.EventName.SWITCH_SECTION_START);
            return true;
        }
        return false;
    }

    private boolean onHandleSpecialDecreaseDef(Instruction instruction) {
        if (!isShutdown()) {
            mControlProxy.onPause();
            mControlProxy.notifyStateChange(DetectorPlayerConstants.EventName.SWITCH_SECTION_START);
            return true;
        }
        return false;
    }

    private boolean onHandleSpecialSwitchDef(Instruction instruction) {
        if (!isShutdown()) {
            mControlProxy.onPause();
            mControlProxy.notifyStateChange(DetectorPlayerConstants.EventName.SWITCH_SECTION_START);
            return true;
        }
        return false;
    }

    /**
     * The volume handlers run synchronously and always return false, so the next instruction
     * follows at once.
     */
    private boolean onHandleVolumeUp(Instruction instruction) {
        if (instruction.operand > 0) {
            mControlProxy.increaseVolume((int) instruction.operand);
        }
        return false;
    }

    private boolean onHandleVolumeDown(Instruction instruction) {
        if (instruction.operand > 0) {
            mControlProxy.decreaseVolume((int) instruction.operand);
        }
        return false;
    }

    private boolean onHandleSwitchVolume(Instruction instruction) {
        // Only values 1 to 99 are applied.
        if (instruction.operand > 0 && instruction.operand < 100) {
            mControlProxy.doVolumeTo((int) instruction.operand);
        }
        return false;
    }

    private boolean onHandleOpenVid(Instruction instruction) {
        // The operand indexes mExtras for the video id; an empty id or a shutdown state returns
        // false.
        String vid = mExtras.get((int) instruction.operand);
        if (!TextUtils.isEmpty(vid) && !isShutdown()) {
            showToast("切换视频为:" + vid);
            mControlProxy.switchVideo(vid);
            return true;
        }
        return false;
    }

    /**
     * Always returns true without touching the player, so the instruction stays pending.
     */
    private boolean onHandleReopen(Instruction instruction) {
        return true;
    }

    /**
     * Reports an "error" state with model 2000 and the operand as the error code, then returns
     * true and stays pending.
     */
    private boolean onHandleSimcErr(Instruction instruction) {
        DetectorErrorInfo info = new DetectorErrorInfo();
        info.model = 2000;
        info.what = (int) instruction.operand;
        mControlProxy.notifyStateChange(DetectorPlayerConstants.EventName.ERROR, null, info);
        return true;
    }


    /**
     * Only pending playback instructions are checked; an idle wait runs on the clock alone. If one
     * was posted at position 10000 for target 15000, and after 3000 ms of wall time the position is only 11000, the gap of 2000
     * exceeds 500, so it is re-anchored and reposted with 15000 − 11000 = 4000 ms. A negative
     * remainder is still posted and runs at once.
     */
    private void syncPositionWithClock(long positionInStream) {
        if (null != mPendingRunnable && null != mPendingRunnable.inst && !mPendingRunnable.inst.isRealTime) {
            long realOffsetTime = SystemClock.elapsedRealtime() - mPendingRunnable.inst.scheduleOutMills;
            if (Math.abs(realOffsetTime - (positionInStream - mPendingRunnable.inst.scheduleOutPosition)) > ALLOWANCE_ERROR_MILLS) {
                long remainOffsetTime = mPendingRunnable.inst.timestampMills - positionInStream;

                mPendingRunnable.inst.scheduleOutMills = SystemClock.elapsedRealtime();
                mPendingRunnable.inst.scheduleOutPosition = positionInStream;
                mHandler.removeCallbacks(mPendingRunnable);
                mHandler.postDelayed(mPendingRunnable, remainOffsetTime);
            }
        }
    }

    /**
     * Opcodes 0x01–0x06, all completed by seekComplete.
     */
    /**
     * The opcode of the pending step, or -1 when nothing is pending or the pending step is an idle
     * wait, which carries no instruction; -1 matches no opcode and no opcode range.
     */
    private int pendingOpcode() {
        if (null == mPendingRunnable || null == mPendingRunnable.inst) {
            return -1;
        }
        return mPendingRunnable.inst.opcode;
    }

    private boolean isFastSeek(int inst) {
        return inst >= STEP_FORWARD && inst <= SEEK_TO_END;
    }

    private boolean isSpecialSwitchDef(int inst) {
        return inst >= SPECIAL_INCREASE_DEF && inst <= SPECIAL_SWITCH_DEF;
    }

    private void startInstAsyncRunnable(){
        // Removing before posting keeps repeated "prepared" or play events from running two loops
        // at once.
        mHandler.removeCallbacks(mInstAsyncRunnable);
        mHandler.post(mInstAsyncRunnable);
    }

    private void stopInstAsyncRunnable(){
        mHandler.removeCallbacks(mInstAsyncRunnable);
    }

    private void showToast(String msg) {
        // Shows the message at the bottom in the player's context; the last argument 0 is passed
        // through unchanged.
        ToastTips.getInstance().showToastTipsBottom(mControlProxy.getPlayerContext(), msg, Toast.LENGTH_SHORT);
    }
}
