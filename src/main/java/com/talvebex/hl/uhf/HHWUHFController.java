/*
 * Bridges a UHF RFID reader, driven through UHFRManager, to uni-app JavaScript. Most methods take
 * this object's monitor, check that initUhf left a manager in mManager, make one reader call and
 * map its result to a callback value, with false, -1 or an empty string, array or list for
 * failure. A start method sets inventoryFlag, builds a new scheduled pool that polls the reader
 * through one of three runnables, and may arm a CountDownTimer. The runnables post tag lists as
 * uhf_tag_event global events and may play a sound; stopInventory undoes this and posts a stop
 * event, and closeUhf also clears the manager.
 */
package com.talvebex.hl.uhf;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.handheld.uhfr.UHFRManager;
import com.uhf.api.cls.R2000_calibration;
import com.uhf.api.cls.Reader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class HHWUHFController extends UniModule {

    public final String TAG = HHWUHFController.class.getSimpleName();
    /**
     * Gates every log call; volatile so a change made by setDebuggable on a JS thread is seen by
     * the pool threads that run the inventory runnables.
     */
    public volatile boolean mDebugFlag = false;
    /**
     * Null until initUhf gets an instance and again after closeUhf; every JS method except
     * setDebuggable treats null as not initialised. Volatile because the runnables read it on pool
     * threads without taking the monitor.
     */
    public volatile UHFRManager mManager;
    /**
     * Set by each start method and cleared only by stopInventory; while it is set every start
     * method refuses, and while it is clear stopInventory returns at once.
     */
    private volatile boolean inventoryFlag; // 防止短时间内开启两个或以上盘点
    /**
     * Replaced by a new pool of ten core threads on each start and shut down by stopInventory; the
     * fixed-delay task keeps only one poll running at a time.
     */
    public ScheduledExecutorService mScheduledExecutorService;
    public ScheduledExecutorService mDelayExecutorService;
    /**
     * Default factory shared by the constructor's delay pool and every inventory pool.
     */
    public final ThreadFactory threadFactory;
    /**
     * Holds a timer only while an inventory started with a positive countdown runs; both onFinish
     * and stopInventory set it back to null.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Set in initUhf in the same branch that keeps a non-null mManager, so it is in place whenever
     * an inventory can be started.
     */
    private SoundPoolMgr mSoundPoolMgr;
    /**
     * Starts at 1 and changes only when the hardware string names one of the two versions;
     * voiceTips is its only reader.
     */
    private int type = 1; // 由硬件版本决定：1.1.01 为 0，1.1.02 为 1
    /**
     * enterTime and outTime hold SystemClock.elapsedRealtime at the start and stop of an
     * inventory; stopInventory logs their difference in milliseconds.
     */
    public long enterTime;
    public long outTime;

    /**
     * Writes at error level, as method name and detail joined by a comma, and only while
     * mDebugFlag is set.
     */
    public void log(String m, String d) {
        if (mDebugFlag) {
            Log.e(TAG, m + ", " + d);
        }
    }

    /**
     * Sets both this module's flag and UHFRManager's static one and needs no manager, so it works
     * before initUhf; the callback always receives true.
     */
    @UniJSMethod(uiThread = false)
    public void setDebuggable(boolean flag, UniJSCallback callback) {
        mDebugFlag = flag;
        UHFRManager.setDebuggable(flag);
        callback.invoke(true);
    }

    /**
     * Must run before any other reader call, since it is what fills mManager; calling it again
     * fetches the instance again and re-reads the hardware version.
     */
    @UniJSMethod(uiThread = false)
    public void initUhf(UniJSCallback callback) {
        log("initUhf", "这是新的jar包");
        synchronized (this) {
            // The field is written before the null check, so a failed attempt also leaves mManager
            // null and all later calls answer as not initialised.
            mManager = UHFRManager.getInstance();
            log("initUhf", "init mManager");
            if (mManager == null) {
                log("initUhf", "init failed");
                // The false answer goes out before the serial-port steps, so JS does not wait for
                // them; an IOException from the constructor is only printed.
                callback.invoke(false);
                try {
                    // Builds a SerialPort with these three arguments and keeps no reference;
                    // power_5Voff below is called on a second, no-argument instance.
                    new SerialPort(11, 115200, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                SerialPort serialPort = new SerialPort();
                serialPort.power_5Voff();
            } else {
                // The hardware string is read once here to choose type, which later decides how
                // voiceTips plays sounds.
                String firmVersion = mManager.getHardware();
                // "1.1.01" is checked first, so a string containing both versions gives type 0; a
                // null version, as getHardware allows, leaves type as it is.
                if (firmVersion != null && firmVersion.contains("1.1.01")) {
                    type = 0;
                } else if (firmVersion != null && firmVersion.contains("1.1.02")) {
                    type = 1;
                }
                log("initUhf", "type: " + type);
                // Uses the uni-app instance's context; this happens before the true answer, so an
                // inventory started from the callback can already play sounds.
                mSoundPoolMgr = SoundPoolMgr.getInstance(mUniSDKInstance.getContext());
                log("initUhf", "init success");
                callback.invoke(true);
            }
        }
    }

    /**
     * Runs before any JS call; threadFactory is final, so it must be set here, and inventoryFlag
     * starts false so the first start call is accepted.
     */
    public HHWUHFController() {
        // 盘点状态
        inventoryFlag = false;
        threadFactory = Executors.defaultThreadFactory();
        mDelayExecutorService = new ScheduledThreadPoolExecutor(3, threadFactory);
    }

    /**
     * Stops a running inventory first, as async in case it is one. The callback is invoked before
     * mManager is cleared, so a call made straight from the callback can still see the old manager
     * until the monitor is released.
     */
    @UniJSMethod(uiThread = false)
    public void closeUhf(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                // Called while this thread already holds the monitor, which Java allows because
                // monitors are reentrant; when an inventory runs, true makes it also call
                // asyncStopReading, and with none running it does nothing.
                stopInventory(true);
                mManager.close();
                log("closeUhf", "close mManager");
                try {
                    // The monitor stays held through this 80 ms pause, so no other JS call can
                    // reach the reader until it ends; an interrupt only cuts the pause short.
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                callback.invoke(true);
                mManager = null;
                log("closeUhf", "close success");
            } else {
                log("closeUhf", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Answers the reader's hardware string, or an empty string both when no manager exists and
     * when the reader returns null, so JS cannot tell the two apart.
     */
    @UniJSMethod(uiThread = false)
    public void getHardware(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getHardware", "get hardware info");
                String hardware = mManager.getHardware();
                if (hardware != null) {
                    callback.invoke(hardware);
                } else {
                    callback.invoke("");
                    log("getHardware", "get hardware info failed");
                }
            } else {
                log("getHardware", "mManager is null");
                callback.invoke("");
            }
        }
    }

    /**
     * The one power value is passed as both arguments of the reader's setPower; the callback gets
     * true only for MT_OK_ERR, and any other code is logged and answered false.
     */
    @UniJSMethod(uiThread = false)
    public void setPower(int power, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setPower", "set uhf power: " + power);
                Reader.READER_ERR err = mManager.setPower(power, power);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    callback.invoke(true);
                    log("setPower", "set uhf power success");
                } else {
                    callback.invoke(false);
                    log("setPower", "set uhf power failed, err: " + err);
                }
            } else {
                log("setPower", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Only the first element of the reader's power array is reported; -1 stands for both a null
     * array and a missing manager.
     */
    @UniJSMethod(uiThread = false)
    public void getPower(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getPower", "get uhf power");
                int[] powers = mManager.getPower();
                if (powers == null) {
                    callback.invoke(-1);
                    log("setPower", "get uhf power failed");
                } else {
                    callback.invoke(powers[0]);
                    log("setPower", "get uhf power success");
                }
            } else {
                log("getPower", "mManager is null");
                callback.invoke(-1);
            }
        }
    }

    /**
     * region arrives as a Reader.Region_Conf value; success again means exactly MT_OK_ERR, and the
     * error's name is logged otherwise.
     */
    @UniJSMethod(uiThread = false)
    public void setRegion(Reader.Region_Conf region, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setRegion", "set uhf region: " + region);
                Reader.READER_ERR err = mManager.setRegion(region);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    callback.invoke(true);
                    log("setRegion", "set uhf region success");
                } else {
                    callback.invoke(false);
                    log("setRegion", "set uhf region failed, err: " + err.name());
                }
            } else {
                log("setRegion", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Reports the region as its numeric value(), not the enum, with -1 when the reader returns
     * null or no manager exists.
     */
    @UniJSMethod(uiThread = false)
    public void getRegion(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getRegion", "get uhf region");
                Reader.Region_Conf region = mManager.getRegion();
                if (region != null) {
                    callback.invoke(region.value());
                    log("getRegion", "get uhf region success");
                } else {
                    callback.invoke(-1);
                    log("getRegion", "get uhf region failed");
                }
            } else {
                log("getRegion", "mManager is null");
                callback.invoke(-1);
            }
        }
    }

    /**
     * Hands the reader's int array to JS as it is; an empty array stands for a null result or a
     * missing manager.
     */
    @UniJSMethod(uiThread = false)
    public void getFrequencyPoints(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getFrequencyPoints", "get uhf frequency");
                int[] frequency = mManager.getFrequencyPoints();
                if (frequency != null) {
                    callback.invoke(frequency);
                    log("getFrequencyPoints", "get uhf frequency success");
                } else {
                    callback.invoke(new int[0]);
                    log("getFrequencyPoints", "get uhf frequency failed");
                }
            } else {
                log("getFrequencyPoints", "mManager is null");
                callback.invoke(new int[0]);
            }
        }
    }

    /**
     * The array goes to the reader unchanged; any code other than MT_OK_ERR is answered false.
     */
    @UniJSMethod(uiThread = false)
    public void setFrequencyPoints(int[] frequency, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setFrequencyPoints", "set uhf frequency");
                Reader.READER_ERR err = mManager.setFrequencyPoints(frequency);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    callback.invoke(true);
                    log("setFrequencyPoints", "set uhf frequency success");
                } else {
                    callback.invoke(false);
                    log("setFrequencyPoints", "set uhf frequency failed, err: " + err.name());
                }
            } else {
                log("setFrequencyPoints", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Unlike the power and region setters, the reader reports success here as a boolean, which
     * becomes the answer.
     */
    @UniJSMethod(uiThread = false)
    public void setGen2session(int session, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setGen2session", "set uhf gen2 session");
                boolean isSuccess = mManager.setGen2session(session);
                if (isSuccess) {
                    callback.invoke(true);
                    log("setGen2session", "set uhf gen2 session success");
                } else {
                    callback.invoke(false);
                    log("setGen2session", "set uhf gen2 session failed");
                }
            } else {
                log("setGen2session", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Exceptions from the reader are caught and logged, and the callback still runs once with -1,
     * the same value it gets when no manager exists.
     */
    @UniJSMethod(uiThread = false)
    public void getGen2session(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getGen2session", "get uhf gen2 session");
                int session = -1;
                try {
                    session = mManager.getGen2session();
                } catch (Exception e) {
                    e.printStackTrace();
                    log("getGen2session", "get uhf gen2 session failed, err: " + e.getMessage());
                }
                callback.invoke(session);
                log("getGen2session", "get uhf gen2 session finish");
            } else {
                log("getGen2session", "mManager is null");
                callback.invoke(-1);
            }
        }
    }

    /**
     * The callback gets false once, whether setTarget throws or returns false.
     */
    @UniJSMethod(uiThread = false)
    public void setGen2Tar(int target, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setGen2Tar", "set uhf gen2 target");
                boolean isSuccess = false;
                try {
                    isSuccess = mManager.setTarget(target);
                } catch (Exception e) {
                    e.printStackTrace();
                    log("setGen2Tar", "set uhf gen2 target failed, err: " + e.getMessage());
                }
                if (isSuccess) {
                    callback.invoke(true);
                    log("setGen2Tar", "set uhf gen2 target success");
                } else {
                    callback.invoke(false);
                    log("setGen2Tar", "set uhf gen2 target failed");
                }
            } else {
                log("setGen2Tar", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Same pattern as getGen2session: a thrown exception and a missing manager both give -1, and
     * the callback runs exactly once.
     */
    @UniJSMethod(uiThread = false)
    public void getGen2Tar(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getGen2Tar", "get uhf gen2 target");
                int target = -1;
                try {
                    target = mManager.getTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    log("getGen2Tar", "get uhf gen2 target failed, err: " + e.getMessage());
                }
                callback.invoke(target);
                log("getGen2Tar", "get uhf gen2 target finish");
            } else {
                log("getGen2Tar", "mManager is null");
                callback.invoke(-1);
            }
        }
    }

    /**
     * fdataHexString is turned into bytes with Tools.HexString2Bytes before it reaches the reader;
     * fbank, fstartaddr and isInver pass through unchanged and the boolean result is the answer.
     */
    @UniJSMethod(uiThread = false)
    public void setInventoryFilter(String fdataHexString, int fbank, int fstartaddr, boolean isInver, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setInventoryFilter", "set uhf inventory filter");
                boolean isSuccess = mManager.setInventoryFilter(Tools.HexString2Bytes(fdataHexString), fbank, fstartaddr, isInver);
                if (isSuccess) {
                    callback.invoke(true);
                    log("setInventoryFilter", "set uhf inventory filter success");
                } else {
                    callback.invoke(false);
                    log("setInventoryFilter", "set uhf inventory filter failed");
                }
            } else {
                log("setInventoryFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Calls the reader's setCancleInventoryFilter and answers its boolean result, or false without
     * a manager.
     */
    @UniJSMethod(uiThread = false)
    public void setCancleInventoryFilter(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setCancleInventoryFilter", "set uhf cancel inventory filter");
                boolean isSuccess = mManager.setCancleInventoryFilter();
                if (isSuccess) {
                    callback.invoke(true);
                    log("setCancleInventoryFilter", "set uhf cancel inventory filter success");
                } else {
                    callback.invoke(false);
                    log("setCancleInventoryFilter", "set uhf cancel inventory filter failed");
                }
            } else {
                log("setCancleInventoryFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void ReadTagLED(int powerdbm, short readtime, short maxdistance, R2000_calibration.TagLED_DATA taginfo) {
        synchronized (this) {
            if (mManager != null) {
                log("ReadTagLED", "read led tag info");
                // 暂未实现读取
            } else {
                log("ReadTagLED", "mManager is null");
            }
        }
    }

    /**
     * isOpenFastTiD passes straight to the reader's setFastID; its boolean result is the answer.
     */
    @UniJSMethod(uiThread = false)
    public void setFastID(boolean isOpenFastTiD, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("setFastID", "set uhf fasttid mode");
                boolean isSuccess = mManager.setFastID(isOpenFastTiD);
                if (isSuccess) {
                    callback.invoke(true);
                    log("setFastID", "set uhf fasttid mode success");
                } else {
                    callback.invoke(false);
                    log("setFastID", "set uhf fasttid mode failed");
                }
            } else {
                log("setFastID", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Unlike the three-argument startInventory, this one applies power and session first and
     * answers through the callback; a failure in either step returns before inventoryFlag is set,
     * so nothing has to be undone.
     */
    @UniJSMethod(uiThread = false)
    public void startInventory(int power, int gen2Session, final boolean isAsync, int countdown, final boolean isTipsVoice, UniJSCallback callback) {
        synchronized (this) {
            // Answers false when there is no manager or an inventory is already running.
            if (mManager == null || inventoryFlag) {
                log("startInventory", "mManager is null");
                callback.invoke(false);
                return;
            }
            log("startInventory", "set uhf power: " + power);
            // The same power goes to both arguments, as in setPower.
            Reader.READER_ERR err = mManager.setPower(power, power);
            if (err != Reader.READER_ERR.MT_OK_ERR) {
                callback.invoke(false);
                log("startInventory", "set uhf power failed, err: " + err);
                return;
            }
            log("startInventory", "set uhf gen2 session: " + gen2Session);
            boolean isSuccess = mManager.setGen2session(gen2Session);
            if (!isSuccess) {
                callback.invoke(false);
                log("startInventory", "set uhf gen2 session failed");
                return;
            }
            log("startInventory", "start");
            // Set while the monitor is held, so a second start arriving now waits and then sees
            // the flag.
            inventoryFlag = true;
            // A new pool each time, since stopInventory shut down the previous one and a shut-down
            // executor takes no new tasks.
            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);
            if (isAsync) {
                // The session is read back from the reader rather than taken from gen2Session, and
                // picks the start option: 1 gives asyncStartReading(16), any other value gives 0.
                if (mManager.getGen2session() == 1) {
                    mManager.asyncStartReading(16);
                } else {
                    mManager.asyncStartReading(0);
                }
                log("startInventory", "inventory async start");
            }
            enterTime = SystemClock.elapsedRealtime();
            // Starts polling at once; with a fixed delay each run begins 1 ms after the previous
            // one ends, so runs never overlap despite ten threads and the pace is set by the
            // reader call, such as the 50 ms timed inventory. An exception escaping run ends the
            // schedule silently while inventoryFlag stays set.
            mScheduledExecutorService.scheduleWithFixedDelay(new InventoryRunnable(isAsync, isTipsVoice), 0, 1, TimeUnit.MILLISECONDS);
            // A countdown of zero or less means no timer: the inventory runs until stopInventory
            // or closeUhf is called.
            if (countdown <= 0) {
                log("startInventory", "no timer");
                callback.invoke(true);
                return;
            }
            // countdown is in milliseconds with a tick each second; for countdown 5000 the ticks
            // only log the time left and onFinish fires after about 5 s.
            mCountDownTimer = new CountDownTimer(countdown, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // Cleared first, so the stopInventory below finds no timer to cancel.
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    // Stops with the same isAsync the inventory started with, so asynchronous
                    // reading is ended only when it was begun; stopInventory takes the monitor, so
                    // this waits for any call in progress.
                    stopInventory(isAsync);
                }
            };
            mCountDownTimer.start();
            // The success answer is sent only after the timer has started.
            callback.invoke(true);
            log("startInventory", "end");
        }
    }

    /**
     * Polls tagEpcTidInventoryByTimer with the reader's current power and session; with no
     * callback, a refused start shows in JS only as the absence of events.
     */
    @UniJSMethod(uiThread = false)
    public void startEpcTidInventory(int countdown, final boolean isTipsVoice) {
        synchronized (this) {
            if (mManager == null || inventoryFlag) {
                log("startInventory", "mManager is null");
                return;
            }
            log("startEpcTidInventory", "start");
            inventoryFlag = true;
            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);
            enterTime = SystemClock.elapsedRealtime();
            // Always synchronous, so no asyncStartReading call precedes the polling.
            mScheduledExecutorService.scheduleWithFixedDelay(new EpcTidInventoryRunnable(isTipsVoice), 0, 1, TimeUnit.MILLISECONDS);
            if (countdown <= 0) {
                log("startEpcTidInventory", "no timer");
                return;
            }
            mCountDownTimer = new CountDownTimer(countdown, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    // false matches the synchronous polling, so no asyncStopReading is sent.
                    stopInventory(false);
                }
            };
            mCountDownTimer.start();
            log("startInventory", "end");
        }
    }

    /**
     * Same flow as the six-argument startInventory without setting power or session and without a
     * callback; a refusal is only logged.
     */
    @UniJSMethod(uiThread = false)
    public void startInventory(final boolean isAsync, int countdown, final boolean isTipsVoice) {
        synchronized (this) {
            if (mManager == null || inventoryFlag) {
                log("startInventory", "mManager is null");
                return;
            }
            log("startInventory", "start");
            inventoryFlag = true;
            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);
            if (isAsync) {
                if (mManager.getGen2session() == 1) {
                    mManager.asyncStartReading(16);
                } else {
                    mManager.asyncStartReading(0);
                }
                log("startInventory", "inventory async start");
            }
            enterTime = SystemClock.elapsedRealtime();
            mScheduledExecutorService.scheduleWithFixedDelay(new InventoryRunnable(isAsync, isTipsVoice), 0, 1, TimeUnit.MILLISECONDS);
            if (countdown <= 0) {
                log("startInventory", "no timer");
                return;
            }
            mCountDownTimer = new CountDownTimer(countdown, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    stopInventory(isAsync);
                }
            };
            mCountDownTimer.start();
            log("startInventory", "end");
        }
    }

    /**
     * Polls getYueheTagTemperature through InventoryYueHeRunnable with the reader's current
     * settings; it answers false only when no manager exists or an inventory already runs.
     */
    @UniJSMethod(uiThread = false)
    public void startYueHeInventory(int countdown, final boolean isTipsVoice, UniJSCallback callback) {
        synchronized (this) {
            if (mManager == null || inventoryFlag) {
                log("startInventory", "mManager is null");
                callback.invoke(false);
                return;
            }
            inventoryFlag = true;
            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory);
            enterTime = SystemClock.elapsedRealtime();
            mScheduledExecutorService.scheduleWithFixedDelay(new InventoryYueHeRunnable(isTipsVoice), 0, 1, TimeUnit.MILLISECONDS);
            if (countdown <= 0) {
                log("startInventory", "no timer");
                callback.invoke(true);
                return;
            }
            mCountDownTimer = new CountDownTimer(countdown, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    // The polling is synchronous, so the timer stops with false.
                    stopInventory(false);
                }
            };
            mCountDownTimer.start();
            callback.invoke(true);
            log("startInventory", "end");
        }
    }

    /**
     * Shared end of every inventory, called from JS, from the countdown timers and from closeUhf;
     * it returns silently when there is no manager or nothing runs, so any caller may call it
     * unconditionally.
     */
    @UniJSMethod(uiThread = false)
    public void stopInventory(boolean isAsync) {
        synchronized (this) {
            if (mManager == null || !inventoryFlag) {
                log("stopInventory", "mManager is null");
                return;
            }
            log("stopInventory", "start");
            if (mScheduledExecutorService != null) {
                // shutdown cancels the fixed-delay task but does not wait, so a poll already in
                // progress can still post one more tag event, possibly after the stop event below.
                mScheduledExecutorService.shutdown();
            }
            // isAsync has to match how the inventory started; closeUhf passes true whatever mode
            // ran.
            if (isAsync) {
                mManager.asyncStopReading();
            }
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            // Cleared before the stop event, so the next start is accepted even if the event is
            // not posted.
            inventoryFlag = false;
            outTime = SystemClock.elapsedRealtime();
            // The stop notice uses the same uhf_tag_event channel as the tag lists, told apart by
            // the inventory_event key instead of tag_info_list.
            Map<String, Object> params = new HashMap<>(1);
            params.put("inventory_event", "stopInventory");
            // Without a uni-app instance the event and the duration log are skipped, but the
            // inventory state above is already reset.
            if (mUniSDKInstance == null) {
                log("Inventory run", "mUniSDKInstance is not init");
                return;
            }
            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", params);
            log("stopInventory", "custime: " + (outTime - enterTime));
            log("stopInventory", "end");
        }
    }

    /**
     * One timed inventory under the monitor; timeout goes to the reader as a short, and a null
     * result becomes an empty list, as does a missing manager.
     */
    @UniJSMethod(uiThread = false)
    public void tagInventoryByTimer(short timeout, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("tagInventoryByTimer", "single inventory, timeout: " + timeout);
                List<Reader.TAGINFO> taginfoList = mManager.tagInventoryByTimer(timeout);
                if (taginfoList == null) {
                    log("tagInventoryByTimer", "single inventory err");
                    taginfoList = new ArrayList<>();
                }
                callback.invoke(taginfoList);
                log("tagInventoryByTimer", "single inventory finish");
            } else {
                log("tagInventoryByTimer", "mManager is null");
                callback.invoke(new ArrayList<>());
            }
        }
    }

    /**
     * Same as tagInventoryByTimer but calls tagEpcTidInventoryByTimer; null and no manager both
     * give an empty list.
     */
    @UniJSMethod(uiThread = false)
    public void tagEpcTidInventoryByTimer(short timeout, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("tagEpcTidInventoryByTimer", "single inventory epc&tid, timeout: " + timeout);
                List<Reader.TAGINFO> taginfoList = mManager.tagEpcTidInventoryByTimer(timeout);
                if (taginfoList == null) {
                    log("tagEpcTidInventoryByTimer", "single inventory epc&tid err");
                    taginfoList = new ArrayList<>();
                }
                callback.invoke(taginfoList);
                log("tagEpcTidInventoryByTimer", "single inventory epc&tid finish");
            } else {
                log("tagEpcTidInventoryByTimer", "mManager is null");
                callback.invoke(new ArrayList<>());
            }
        }
    }

    /**
     * mbank, startaddr and cnt pass through unchanged and accesspwd is a hex string turned into
     * bytes; a null result again becomes an empty list.
     */
    @UniJSMethod(uiThread = false)
    public void tagEpcOtherInventoryByTimer(short timeout, int mbank, int startaddr, int cnt, String accesspwd, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("tagEpcOtherInventoryByTimer", "single inventory epc&other, timeout: " + timeout);
                List<Reader.TAGINFO> taginfoList = mManager.tagEpcOtherInventoryByTimer(timeout, mbank, startaddr, cnt, Tools.HexString2Bytes(accesspwd));
                if (taginfoList == null) {
                    log("tagEpcOtherInventoryByTimer", "single inventory epc&other err");
                    taginfoList = new ArrayList<>();
                }
                callback.invoke(taginfoList);
                log("tagEpcOtherInventoryByTimer", "single inventory epc&other finish");
            } else {
                log("tagEpcOtherInventoryByTimer", "mManager is null");
                callback.invoke(new ArrayList<>());
            }
        }
    }

    /**
     * Starts reading directly without touching inventoryFlag or the pool, so it pairs with
     * tagInventoryRealTime and asyncStopReading rather than with stopInventory.
     */
    @UniJSMethod(uiThread = false)
    public void asyncStartReading(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("asyncStartReading", "asyncStartReading");
                Reader.READER_ERR err = mManager.asyncStartReading();
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("asyncStartReading", "asyncStartReading success");
                    callback.invoke(true);
                } else {
                    log("asyncStartReading", "asyncStartReading failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("asyncStartReading", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * The same with an explicit option, like the 16 or 0 the start methods pass depending on the
     * session.
     */
    @UniJSMethod(uiThread = false)
    public void asyncStartReading(int option, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("asyncStartReading", "asyncStartReading");
                Reader.READER_ERR err = mManager.asyncStartReading(option);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("asyncStartReading", "asyncStartReading success");
                    callback.invoke(true);
                } else {
                    log("asyncStartReading", "asyncStartReading failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("asyncStartReading", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Ends reading begun by either asyncStartReading; it does not clear inventoryFlag or stop a
     * running pool.
     */
    @UniJSMethod(uiThread = false)
    public void asyncStopReading(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("asyncStopReading", "asyncStopReading");
                Reader.READER_ERR err = mManager.asyncStopReading();
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("asyncStopReading", "asyncStopReading success");
                    callback.invoke(true);
                } else {
                    log("asyncStopReading", "asyncStopReading failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("asyncStopReading", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Fetches tags gathered by asynchronous reading; on null it stops and restarts reading with
     * the session-based option, as InventoryRunnable does, and answers an empty list.
     */
    @UniJSMethod(uiThread = false)
    public void tagInventoryRealTime(UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("tagInventoryRealTime", "async get tag info");
                List<Reader.TAGINFO> taginfoList = mManager.tagInventoryRealTime();
                if (taginfoList == null) {
                    mManager.asyncStopReading();
                    if (mManager.getGen2session() == 1) {
                        mManager.asyncStartReading(16);
                    } else {
                        mManager.asyncStartReading(0);
                    }
                    taginfoList = new ArrayList<>();
                }
                callback.invoke(taginfoList);
                log("tagInventoryRealTime", "async get tag info finish");
            } else {
                log("tagInventoryRealTime", "mManager is null");
                callback.invoke(new ArrayList<>());
            }
        }
    }

    /**
     * cnt sizes the buffer the reader fills, so it must not be negative; the whole buffer is the
     * answer on MT_OK_ERR and an empty array otherwise.
     */
    @UniJSMethod(uiThread = false)
    public void getTagData(int mbank, int startaddr, int cnt, String accesspwd, short timeout, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                byte bufferdata[] = new byte[cnt];
                log("getTagData", "get tag data");
                Reader.READER_ERR err = mManager.getTagData(mbank, startaddr, cnt, bufferdata, Tools.HexString2Bytes(accesspwd), timeout);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("getTagData", "get tag data success");
                    callback.invoke(bufferdata);
                } else {
                    log("getTagData", "get tag data failed, err: " + err.name());
                    callback.invoke(new byte[0]);
                }
            } else {
                log("getTagData", "mManager is null");
                callback.invoke(new byte[0]);
            }
        }
    }

    /**
     * Here the reader allocates and returns the data itself and null means failure; accesspwd and
     * fdataHexString are hex strings converted to bytes.
     */
    @UniJSMethod(uiThread = false)
    public void getTagDataByFilter(int mbank, int startaddr, int cnt, String accesspwd, short timeout, String fdataHexString, int fbank, int
            fstartaddr,
                                   boolean isInver, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("getTagDataByFilter", "get tag data by filter");
                byte[] bufferdata = mManager.getTagDataByFilter(mbank, startaddr, cnt, Tools.HexString2Bytes(accesspwd), timeout,
                        Tools.HexString2Bytes(fdataHexString), fbank,
                        fstartaddr, isInver);
                if (bufferdata != null) {
                    log("getTagDataByFilter", "get tag data by filter success");
                    callback.invoke(bufferdata);
                } else {
                    log("getTagDataByFilter", "get tag data by filter failed err");
                    callback.invoke(new byte[0]);
                }
            } else {
                log("getTagDataByFilter", "mManager is null");
                callback.invoke(new byte[0]);
            }
        }
    }

    /**
     * mbank is cast to char to fit the reader's signature, so for example bank 3 becomes the char
     * with value 3; data and password arrive as hex strings and become bytes.
     */
    @UniJSMethod(uiThread = false)
    public void writeTagData(int mbank, int startaddr, String dataHexString, int cnt, String accesspwd, short timeout, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("writeTagData", "write tag data");
                Reader.READER_ERR err = mManager.writeTagData((char) mbank, startaddr, Tools.HexString2Bytes(dataHexString), cnt, Tools
                        .HexString2Bytes(accesspwd), timeout);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("writeTagData", "write tag data success");
                    callback.invoke(true);
                } else {
                    log("writeTagData", "write tag data failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("writeTagData", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Combines writeTagData with the filter arguments of setInventoryFilter; mbank is again cast
     * to char and three hex strings are converted to bytes.
     */
    @UniJSMethod(uiThread = false)
    public void writeTagDataByFilter(int mbank, int startaddr, String dataHexString, int cnt, String accesspwd, short timeout, String
            fdataHexString, int fbank,
                                     int fstartaddr, boolean isInver, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("writeTagDataByFilter", "write tag data by filter");
                Reader.READER_ERR err = mManager.writeTagDataByFilter((char) mbank, startaddr, Tools.HexString2Bytes(dataHexString), cnt, Tools
                                .HexString2Bytes
                                        (accesspwd),
                        timeout, Tools.HexString2Bytes(fdataHexString), fbank, fstartaddr, isInver);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("writeTagDataByFilter", "write tag data by filter success");
                    callback.invoke(true);
                } else {
                    log("writeTagDataByFilter", "write tag data by filter failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("writeTagDataByFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Both the new EPC data and the password are hex strings converted to bytes; only MT_OK_ERR
     * counts as success.
     */
    @UniJSMethod(uiThread = false)
    public void writeTagEPC(String dataHexString, String accesspwd, short timeout, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("writeTagEPC", "write tag epc");
                Reader.READER_ERR err = mManager.writeTagEPC(Tools.HexString2Bytes(dataHexString), Tools.HexString2Bytes(accesspwd), timeout);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("writeTagEPC", "write tag epc success");
                    callback.invoke(true);
                } else {
                    log("writeTagEPC", "write tag epc failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("writeTagEPC", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * writeTagEPC with a filter; fdataHexString, fbank, fstartaddr and isInver are passed as in
     * the other ByFilter methods.
     */
    @UniJSMethod(uiThread = false)
    public void writeTagEPCByFilter(String dataHexString, String accesspwd, short timeout, String fdataHexString, int fbank, int fstartaddr,
                                    boolean isInver, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("writeTagEPCByFilter", "write tag epc by filter");
                Reader.READER_ERR err = mManager.writeTagEPCByFilter(Tools.HexString2Bytes(dataHexString), Tools.HexString2Bytes(accesspwd),
                        timeout, Tools
                                .HexString2Bytes(fdataHexString),
                        fbank, fstartaddr, isInver);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("writeTagEPCByFilter", "write tag epc by filter success");
                    callback.invoke(true);
                } else {
                    log("writeTagEPCByFilter", "write tag epc by filter failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("writeTagEPCByFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Maps a single-bit code to a Lock_Obj, each of 0x0001 to 0x0010 selecting one object; any
     * other value, including combined bits such as 0x0003, gives null, which lockTag and
     * lockTagByFilter answer with false.
     */
    public Reader.Lock_Obj getLockObject(int obj) {
        switch (obj) {
            case 0x0001:
                return Reader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD;
            case 0x0002:
                return Reader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD;
            case 0x0004:
                return Reader.Lock_Obj.LOCK_OBJECT_BANK1;
            case 0x0008:
                return Reader.Lock_Obj.LOCK_OBJECT_BANK2;
            case 0x0010:
                return Reader.Lock_Obj.LOCK_OBJECT_BANK3;
            default:
                return null;
        }
    }

    /**
     * Maps a lock code to a Lock_Type, for example 0x0008 to BANK2_LOCK and 0x000C to
     * BANK2_PERM_LOCK; an unlisted code such as 0x0004 gives null. The parameter shadows the type
     * field, which stays unchanged.
     */
    public Reader.Lock_Type getLockType(int type) {
        switch (type) {
            case 0x0000:
                return Reader.Lock_Type.KILL_PASSWORD_UNLOCK;
            case 0x0002:
                return Reader.Lock_Type.BANK3_LOCK;
            case 0x0003:
                return Reader.Lock_Type.BANK3_PERM_LOCK;
            case 0x0008:
                return Reader.Lock_Type.BANK2_LOCK;
            case 0x000C:
                return Reader.Lock_Type.BANK2_PERM_LOCK;
            case 0x0020:
                return Reader.Lock_Type.BANK1_LOCK;
            case 0x0030:
                return Reader.Lock_Type.BANK1_PERM_LOCK;
            case 0x0080:
                return Reader.Lock_Type.ACCESS_PASSWD_LOCK;
            case 0x00C0:
                return Reader.Lock_Type.ACCESS_PASSWD_PERM_LOCK;
            case 0x0200:
                return Reader.Lock_Type.KILL_PASSWORD_LOCK;
            case 0x0300:
                return Reader.Lock_Type.KILL_PASSWORD_PERM_LOCK;
            default:
                return null;
        }
    }

    /**
     * Both codes are checked before the reader is used, the object first, so an invalid code never
     * reaches the tag; only then is accesspwd converted and lockTag called.
     */
    @UniJSMethod(uiThread = false)
    public void lockTag(int obj, int lockflag, String accesspwd, short timeout, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("lockTag", "lock tag");
                Reader.Lock_Obj lockObj = getLockObject(obj);
                if (lockObj == null) {
                    log("lockTag", "lock tag failed, err: lockObject param error");
                    callback.invoke(false);
                    return;
                }
                Reader.Lock_Type lockType = getLockType(lockflag);
                if (lockType == null) {
                    log("lockTag", "lock tag failed, err: lockType param error");
                    callback.invoke(false);
                    return;
                }
                Reader.READER_ERR err = mManager.lockTag(lockObj, lockType, Tools.HexString2Bytes(accesspwd), timeout);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("lockTag", "lock tag success");
                    callback.invoke(true);
                } else {
                    log("lockTag", "lock tag failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("lockTag", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Same checks as lockTag, then the filter arguments are passed as in the other ByFilter
     * methods.
     */
    @UniJSMethod(uiThread = false)
    public void lockTagByFilter(int obj, int lockflag, String accesspwd, short timeout, String fdataHexString, int fbank, int fstartaddr,
                                boolean isInver, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("lockTagByFilter", "lock tag by filter");
                Reader.Lock_Obj lockObj = getLockObject(obj);
                if (lockObj == null) {
                    log("lockTagByFilter", "lock tag by filter failed, err: lockObject param error");
                    callback.invoke(false);
                    return;
                }
                Reader.Lock_Type lockType = getLockType(lockflag);
                if (lockType == null) {
                    log("lockTagByFilter", "lock tag by filter failed, err: lockType param error");
                    callback.invoke(false);
                    return;
                }
                Reader.READER_ERR err = mManager.lockTagByFilter(lockObj, lockType, Tools.HexString2Bytes(accesspwd), timeout, Tools.HexString2Bytes
                        (fdataHexString), fbank, fstartaddr,
                        isInver);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("lockTagByFilter", "lock tag by filter success");
                    callback.invoke(true);
                } else {
                    log("lockTagByFilter", "lock tag by filter failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("lockTagByFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * killpwd is a hex string turned into bytes; success means MT_OK_ERR.
     */
    @UniJSMethod(uiThread = false)
    public void killTag(String killpwd, short timeout, UniJSCallback callback) {
        synchronized (this) {
            if (mManager != null) {
                log("killTag", "kill tag");
                Reader.READER_ERR err = mManager.killTag(Tools.HexString2Bytes(killpwd), timeout);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("killTag", "kill tag success");
                    callback.invoke(true);
                } else {
                    log("killTag", "kill tag failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("killTag", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * killTag with a filter; fdataHexString is converted to bytes like killpwd.
     */
    @UniJSMethod(uiThread = false)
    public void killTagByFilter(String killpwd, short timeout, String fdataHexString, int fbank, int fstartaddr, boolean isInver, UniJSCallback
            callback) {
        synchronized (this) {
            if (mManager != null) {
                log("killTagByFilter", "kill tag by filter");
                Reader.READER_ERR err = mManager.killTagByFilter(Tools.HexString2Bytes(killpwd), timeout, Tools.HexString2Bytes(fdataHexString),
                        fbank, fstartaddr,
                        isInver);
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    log("killTagByFilter", "kill tag by filter success");
                    callback.invoke(true);
                } else {
                    log("killTagByFilter", "kill tag by filter failed, err: " + err.name());
                    callback.invoke(false);
                }
            } else {
                log("killTagByFilter", "mManager is null");
                callback.invoke(false);
            }
        }
    }

    /**
     * Time of the last sound, shared by all polls; voiceTips compares against it to keep sounds at
     * least 40 ms apart.
     */
    public long lastTime = SystemClock.elapsedRealtime();
    /**
     * Only a scratch value for voiceTips.
     */
    public long currentTime = SystemClock.elapsedRealtime();
    /**
     * Runs on the pool thread after a tag event, so any sleep here delays the next poll by the
     * same amount.
     */
    private void voiceTips(int size, boolean isAsync) {
        // For type 0 in sync mode every tag gets its sound; a tag within 40 ms of the last play
        // waits out the rest of the 40 ms first.
        if (type == 0 && !isAsync) { // type 0 同步盘点时按标签数逐个播放提示音
            for (int i = 0; i < size; i++) {
                currentTime = SystemClock.elapsedRealtime();
                if (currentTime - lastTime < 40) {
                    try {
                        // Sleeps only the rest of the gap: 25 ms since the last sound gives a 15
                        // ms sleep, and three tags right after a sound cost about 120 ms of
                        // sleeping.
                        Thread.sleep(40 - (currentTime - lastTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mSoundPoolMgr.play(1);
                lastTime = SystemClock.elapsedRealtime();
            }
        } else {
            // In all other cases at most one sound plays per call, whatever the tag count, and a
            // call within 40 ms of the last sound plays none: with the last sound at 1000 ms, a
            // call at 1030 is skipped and one at 1045 plays and sets lastTime to 1045.
            currentTime = SystemClock.elapsedRealtime();
            long elapsed = currentTime - lastTime;
            log("voiceTips", "time: " + elapsed);
            if (elapsed < 40) {
                return;
            }
            mSoundPoolMgr.play(1);
            lastTime = currentTime;
        }
    }

    /**
     * One poll per run: asynchronous mode collects tags gathered by the reading the start method
     * began, synchronous mode runs a 50 ms timed inventory; both flags are fixed at construction.
     */
    public class InventoryRunnable implements Runnable {

        public final boolean mAsyncFlag;
        public final boolean mVoiceFlag;

        public InventoryRunnable(boolean asyncFlag, boolean voiceFlag) {
            mAsyncFlag = asyncFlag;
            mVoiceFlag = voiceFlag;
            log("Inventory run", "new InventoryRunnable");
        }

        @Override
        public void run() {
            List<Reader.TAGINFO> tagInfos = null;
            if (mAsyncFlag) {
                // These runnables call mManager without holding the monitor and without a null
                // check; closeUhf stops the inventory before it clears the field.
                tagInfos = mManager.tagInventoryRealTime();
            } else {
                tagInfos = mManager.tagInventoryByTimer((short) 50);
            }
            // A null list means a reader error, logged from the static UHFRManager.mErr; in
            // asynchronous mode reading is also restarted with the session-based option so the
            // next run can collect again.
            if (tagInfos == null) {
                if (mAsyncFlag) {
                    // 异步读取
                    mManager.asyncStopReading();
                    if (mManager.getGen2session() == 1) {
                        mManager.asyncStartReading(16);
                    } else {
                        mManager.asyncStartReading(0);
                    }
                }
                log("Inventory run", "error: " + UHFRManager.mErr.toString());
                return;
            }
            // An empty list posts no event and plays no sound.
            if (tagInfos.size() <= 0) {
                log("Inventory run", "no tag info");
                return;
            }
            Map<String, Object> params = new HashMap<>(1);
            // JS receives the TAGINFO list under tag_info_list on uhf_tag_event.
            params.put("tag_info_list", tagInfos);
            if (mUniSDKInstance == null) {
                log("Inventory run", "mUniSDKInstance is not init");
                return;
            }
            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", params);
            // The sound follows the event, and how many play depends on type and mode inside
            // voiceTips.
            if (mVoiceFlag) {
                voiceTips(tagInfos.size(), mAsyncFlag);
            }
        }
    }

    /**
     * Synchronous poll with an 80 ms tagEpcTidInventoryByTimer that posts only tags whose
     * EmbededDatalen is positive.
     */
    public class EpcTidInventoryRunnable implements Runnable {

        public final boolean mVoiceFlag;

        public EpcTidInventoryRunnable(boolean voiceFlag) {
            mVoiceFlag = voiceFlag;
        }

        @Override
        public void run() {
            List<Reader.TAGINFO> tagInfos = mManager.tagEpcTidInventoryByTimer((short) 80);
            if (tagInfos == null) {
                log("EpcTidInventoryRunnable run", "error: " + UHFRManager.mErr.toString());
                return;
            }
            log("EpcTidInventoryRunnable run", "list.size: " + tagInfos.size());
            // Entries are removed through the iterator, which is what allows removal during the
            // loop.
            Iterator<Reader.TAGINFO> iterator = tagInfos.iterator();
            while (iterator.hasNext()) {
                Reader.TAGINFO taginfo = iterator.next();
                if (taginfo.EmbededDatalen <= 0)
                    iterator.remove();// 去掉没有附加数据的标签
            }
            // If every tag lacked embedded data, no event or sound follows.
            if (tagInfos.size() <= 0) {
                log("EpcTidInventoryRunnable run", "no tag info");
                return;
            }
            Map<String, Object> params = new HashMap<>(1);
            params.put("tag_info_list", tagInfos);
            if (mUniSDKInstance == null) {
                log("EpcTidInventoryRunnable run", "mUniSDKInstance is not init");
                return;
            }
            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", params);
            log("EpcTidInventoryRunnable run", "mUniSDKInstance finish fire");
            if (mVoiceFlag) {
                // Passes false, so for type 0 each posted tag gets its own sound.
                voiceTips(tagInfos.size(), false);
            }
        }
    }

    /**
     * Synchronous poll of getYueheTagTemperature, whose list type comes from
     * com.handheld.uhfr.Reader rather than the com.uhf.api.cls.Reader used elsewhere; events use
     * the same key as the other runnables.
     */
    public class InventoryYueHeRunnable implements Runnable {

        public final boolean mVoiceFlag;

        public InventoryYueHeRunnable(boolean voiceFlag) {
            mVoiceFlag = voiceFlag;
        }

        @Override
        public void run() {
            List<com.handheld.uhfr.Reader.TEMPTAGINFO> tagInfos = mManager.getYueheTagTemperature(null);
            if (tagInfos == null) {
                log("Inventory run", "error: " + UHFRManager.mErr.toString());
                return;
            }
            if (tagInfos.size() <= 0) {
                log("Inventory run", "no tag info");
                return;
            }
            Map<String, Object> params = new HashMap<>(1);
            params.put("tag_info_list", tagInfos);
            if (mUniSDKInstance == null) {
                log("Inventory run", "mUniSDKInstance is not init");
                return;
            }
            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", params);
            if (mVoiceFlag) {
                voiceTips(tagInfos.size(), false);
            }
        }
    }
}
