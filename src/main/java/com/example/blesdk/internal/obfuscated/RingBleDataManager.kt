/*
 * Runs a serial command queue for a ring over BLE: batches wait in batchQueue, the head batch
 * becomes currentBatch, and its commands are framed, written through RingConnectBleManager and
 * sent one at a time. A sent command stays current until onWriteSuccess, onNotifyData, onWriteFail
 * or the 5-second timeout ends it; finishCurrentCmd then advances the batch index, and
 * processQueue sends the next command or moves to the next batch. onNotifyData rebuilds frames
 * from notification chunks, acknowledges device frames and forwards frames to CallbackRegistry.
 * For keys in 1281..1535 it gathers data spread over several frames in healthDataBuffer and
 * delivers it as one frame. A disconnect clears the queue, both buffers and the pending timeout.
 */
package com.example.blesdk.internal.obfuscated

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.utils.BlueToothUtils
import com.example.blesdk.utils.ByteConvertUtil
import java.io.ByteArrayOutputStream
import java.util.Calendar

object RingBleDataManager : RingDataListener {
    /**
     * Pending batches. The running batch stays at the head of this deque until all its commands
     * finish; only then does processQueue remove it.
     */
    val batchQueue = ArrayDeque<CmdBatch>()
    
    /**
     * The batch being sent, which is the same object as batchQueue's head while it runs. Null
     * means processQueue will pick up the head on its next call.
     */
    var currentBatch: CmdBatch? = null
    
    /**
     * Collects notification chunks until they hold one complete frame. It is reset after a frame
     * is handled, on timeout and on disconnect.
     */
    val notifyBuffer = ByteArrayOutputStream()

    /**
     * 健康数据缓冲区
     *
     * 用于累积分包数据
     *
     * 注意：
     * - 环返回的数据可能拆分为多个数据帧
     * - 为保证最终数据完整，这里统一缓存
     *
     * 释放时机：
     * - 读数据任务完成
     * - 读取失败 / 超时
     * - 蓝牙断开
     * - 开始新的健康数据读取
     */
    val healthDataBuffer = ByteArrayOutputStream()

    /**
     * 睡眠数据删除标志
     *
     * true: 已收到空数据帧（length <= 3），等待删除回复后分发缓存数据
     * false: 正常读取数据阶段
     */
    var sleepLastDelete = false

    /**
     * Bound to the main looper, so timeout handling runs on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A single shared instance, so removeCallbacks can cancel whichever timeout is pending.
     */
    val cmdTimeoutRunnable = Runnable { RingBleDataManager.onCmdTimeout() }

    /**
     * Set to null on disconnect.
     */
    var menuBean: SupportMenuBean? = null

    /**
     * Runs on first access to the object and makes it the receiver of write, notify and disconnect
     * events.
     */
    init {
        RingConnectBleManager.dataListener = this
    }

    /**
     * Counts timeouts per command. retryCount starts at 0 in sendCommand, so the first two
     * timeouts resend the same bytes and the third fails the command. BLE_KEY_IDENTITY fails on
     * its first timeout.
     */
    fun onCmdTimeout() {
        val cmd = currentBatch?.current ?: return
        LogUtil.log(LogUtil.level, "RingBleDataManager", "cmdTimeoutRunnable 发送超时 ${cmd.cmdKey}")
        // Drops any partial frame so bytes from the timed-out exchange are not joined with the
        // reply to the resend.
        notifyBuffer.reset()
        cmd.retryCount++
        if (cmd.retryCount > 2 || cmd.cmdKey == BleKey.BLE_KEY_IDENTITY) {
            if (cmd.cmdKey.code in 1281..1535) {
                resetHealthBuffer("timeout ${cmd.cmdKey}")
            }
            // Every callback registered for the key gets onFail with code 5, and then the queue
            // moves on to the next command.
            for (cb in CallbackRegistry.getInstance().findCallbacks(cmd.cmdKey.code)) {
                cb.onFail(cmd.cmdKey.code, 5)
            }
            finishCurrentCmd()
        } else {
            resendCmd(cmd)
        }
    }

    @Synchronized
    fun enqueueBatch(batch: CmdBatch) {
        // When Bluetooth is off or the ring is not connected, the batch is dropped. Only the first
        // command's key is told of the failure and has its callbacks removed.
        if (!RingConnectBleManager.isBluetoothEnabled()) {
            CallbackRegistry.getInstance().notifyFailure(batch.groups[0].cmdKey.code)
            CallbackRegistry.getInstance().removeCallbacks(batch.groups[0].cmdKey.code)
            return
        }
        if (!RingConnectBleManager.isRingConnected) {
            CallbackRegistry.getInstance().notifyFailure(batch.groups[0].cmdKey.code)
            CallbackRegistry.getInstance().removeCallbacks(batch.groups[0].cmdKey.code)
            return
        }
        // Appending is all that happens if a command is in flight; processQueue returns until that
        // command finishes.
        batchQueue.addLast(batch)
        LogUtil.log(LogUtil.level, "RingBleDataManager", "enqueueBatch ${batchQueue.size}")
        processQueue()
    }


    /**
     * An ACK frame has no reply, so write success alone finishes it. Any other command finishes
     * here only if its response arrived before this write confirmation. In that case onNotifyData
     * has already skipped the send-type handling because writeDone was still false.
     */
    override fun onWriteSuccess() {
        synchronized(this) {
            val batch = currentBatch ?: return

            val cmd = batch.current ?: return

            cmd.writeDone = true

            if (cmd.ackRequired || cmd.responseReceived) {
                finishCurrentCmd()
            }
        }
    }

    /**
     * 发送连接后的初始化命令
     *
     * 包含系统必要配置指令：
     *
     * 1 会话建立
     * 2 时区设置
     * 3 时间同步
     * 4 功能菜单查询
     */
    override fun sendInitCommands() {

        // The value from getTimeZone is multiplied by 4 and truncated to a byte, so 8.0 gives 32
        // and 5.5 gives 22.
        val zone = (BlueToothUtils.getTimeZone() * 4).toInt().toByte()
        LogUtil.log(LogUtil.level, "CmdHelper", "getZoneCmd $zone")
        val zonePayload = ByteArray(2)
        zonePayload[0] = zone
        // 三星设备使用 3，其余为 2
        if (ByteConvertUtil.getDeviceBrand().contains("samsung")) {
            zonePayload[1] = 3
        } else {
            zonePayload[1] = 2
        }

        // The four commands go out in this order as one batch, and each must finish before the
        // next is sent.
        enqueueBatch(
            CmdBatch(
                listOf(
                    // 会话创建
                    BleCommand(
                        SendDataType.SET_ACK,
                        BleKey.BLE_KEY_SESSION,
                        KeyFlag.CREATE,
                        ByteArray(0),
                        false
                    ),
                    // 时区同步
                    BleCommand(
                        SendDataType.SET_ACK,
                        BleKey.BLE_KEY_TIME_ZONE,
                        KeyFlag.UPDATE,
                        zonePayload,
                        false
                    ),
                    // 时间同步
                    BleCommand(
                        SendDataType.SET_ACK,
                        BleKey.BLE_KEY_TIME,
                        KeyFlag.UPDATE,
                        ByteArray(0),
                        false
                    ),
                    // 功能菜单
                    BleCommand(
                        SendDataType.GET_ACK,
                        BleKey.BLE_KEY_FUNCTION_LIST_V2,
                        KeyFlag.READ,
                        ByteArray(0),
                        false
                    )
                )
            )
        )
    }


    /**
     * Sends the current command of the head batch. It is called after every enqueue and after
     * every finished command.
     */
    @Synchronized
    fun processQueue() {
        if (currentBatch == null)
            // Takes the head without removing it, so the running batch still counts in
            // batchQueue.size.
            currentBatch = batchQueue.firstOrNull() ?: return

        val batch = currentBatch ?: return
        // Once the index has passed the last command, the batch is removed and the method recurses
        // to start the next batch. Recursion stops when the queue is empty.
        if (batch.index >= batch.groups.size) {

            currentBatch = null
            batchQueue.removeFirstOrNull()
            LogUtil.log(LogUtil.level, "RingBleDataManager", "finishCurrentBatch ${batchQueue.size}")
            processQueue()
            return
        }

        // Reuses batch.current if it is set. Otherwise it loads the command at index and stores it
        // as current.
        val cmd = batch.current ?: (if (batch.index < batch.groups.size)
            batch.groups[batch.index]
        else null).also { batch.current = it }
        if (cmd == null) return
        // A command already in SENDING or FINISH state is not sent again. This keeps a second
        // processQueue call from writing a duplicate while a reply is awaited.
        if (cmd.state != CmdState.WAIT) return
        sendCommand(cmd)
    }

    /**
     * Cancels the timeout, marks the command FINISH, clears current and steps the index. The next
     * processQueue call then sends the next command in the batch or closes the batch.
     */
    fun finishCurrentCmd() {
        mainHandler.removeCallbacks(cmdTimeoutRunnable)
        val batch = currentBatch ?: return
        val cmd = batch.current ?: return
        LogUtil.log(LogUtil.level, "RingBleDataManager", "finishCurrentCmd cmdKey ${cmd.cmdKey}")
        cmd.state = CmdState.FINISH
        batch.current = null
        batch.index++

        processQueue()
    }

    /**
     * Empties healthDataBuffer and clears sleepLastDelete. It logs only when there was something
     * to discard.
     */
    fun resetHealthBuffer(reason: String) {
        if (healthDataBuffer.size() > 0 || sleepLastDelete) {
            LogUtil.log(
                LogUtil.level,
                "RingBleDataManager",
                "resetHealthDataBuffer $reason size=${healthDataBuffer.size()} sleepLastDelete=$sleepLastDelete"
            )
        }
        healthDataBuffer.reset()
        sleepLastDelete = false
    }

    /**
     * 发送单个命令
     *
     * 功能：
     *  1. 构造数据帧
     *  2. 通过 RingConnectBleManager 写入
     *  3. 发送后启动超时检测
     *
     * 注意：
     *  响应、ACK 与重发由 onNotifyData()、onWriteSuccess()、onWriteFail() 及超时处理
     */
    @Synchronized
    fun sendCommand(cmd: BleCommand) {
        // A fresh READ on a key in 1281..1535 starts from an empty buffer, so leftovers from an
        // earlier read are not prepended.
        if (cmd.state == CmdState.WAIT && cmd.cmdKey.code in 1281..1535 && cmd.cmdKeyFlag == KeyFlag.READ) {
            resetHealthBuffer("new health read ${cmd.cmdKey}")
        }
        cmd.state = CmdState.SENDING
        cmd.writeDone = false
        cmd.responseReceived = false
        // retryCount is reset here, so the retry limit in onCmdTimeout and onWriteFail applies per
        // send.
        cmd.retryCount = 0
        when (cmd.cmdKey) {
            // Time sync ignores cmdPayload and builds a 9-byte payload from the current clock:
            // key, flag, year minus 2000 (2025 gives 25), month plus 1, day, hour, minute, second.
            // The full frame is 15 bytes.
            BleKey.BLE_KEY_TIME -> {
                Log.e("", "buildSetTimePayload")

                val key = cmd.cmdKey.code
                val flag = cmd.cmdKeyFlag.code.toByte()

                // 获取当前系统时间
                val calendar = Calendar.getInstance()

                // 构造 BLE 数据包 payload
                val payload = byteArrayOf(

                    // KEY 高字节
                    ((key shr 8) and 0xFF).toByte(),

                    // KEY 低字节
                    (key and 0xFF).toByte(),

                    // Key Flag
                    flag,

                    // Year：从 2000 年开始偏移
                    (calendar.get(Calendar.YEAR) - 2000).toByte(),

                    // Month：系统月份从 0 开始所以 +1
                    (calendar.get(Calendar.MONTH) + 1).toByte(),

                    // Day of month
                    calendar.get(Calendar.DAY_OF_MONTH).toByte(),

                    // Hour (24 小时制)
                    calendar.get(Calendar.HOUR_OF_DAY).toByte(),

                    // Minute
                    calendar.get(Calendar.MINUTE).toByte(),

                    // Second
                    calendar.get(Calendar.SECOND).toByte()
                )
                // sendingData is stored on the command because resendCmd writes these same bytes
                // again.
                cmd.sendingData = cmd.wrapFrame(payload)
            }

            else -> {
                // The payload is two key bytes, high first, then the flag and the business bytes.
                // For example, key 1281 becomes 0x05 0x01, and an empty business payload gives a
                // 3-byte payload and a 9-byte frame.
                val key = cmd.cmdKey.code

                // finalPayload：最终协议数据（key + flag + 业务payload）
                val finalPayload = ByteArray(3 + cmd.cmdPayload.size)

                // KEY 高 8 位
                finalPayload[0] = ((key shr 8) and 0xFF).toByte()
                // KEY 低 8 位
                finalPayload[1] = (key and 0xFF).toByte()
                // Key Flag (READ / UPDATE / DELETE)
                finalPayload[2] = cmd.cmdKeyFlag.code.toByte()
                // 复制业务 payload
                if (cmd.cmdPayload.isNotEmpty()) {
                    System.arraycopy(cmd.cmdPayload, 0, finalPayload, 3, cmd.cmdPayload.size)
                }
                cmd.sendingData = cmd.wrapFrame(finalPayload)
            }
        }

        // The timeout is armed right after the write call. onWriteFail, onWriteSuccess or a reply
        // may come before it fires.
        RingConnectBleManager.writeRw(cmd.sendingData)
        scheduleTimeout()
    }

    /**
     * Removes callbacks for every queued command, including the running batch, but calls no onFail
     * on them.
     */
    override fun onDisconnect(address: String) {

        // Cancelled first so a pending timeout cannot act on a batch that is about to be cleared.
        mainHandler.removeCallbacks(cmdTimeoutRunnable)
        notifyBuffer.reset()
        resetHealthBuffer("disconnect $address")
        synchronized(this) {

            for (batch in batchQueue) {
                for (cmd in batch.groups) {
                    CallbackRegistry.getInstance().removeCallbacks(cmd.cmdKey.code)
                }
            }

            batchQueue.clear()
            currentBatch = null
        }

        menuBean = null
    }

    /**
     * A frame is 6 header bytes (0xAB, type, two length bytes, two CRC bytes) followed by a
     * payload of length bytes. The payload starts with the key and flag. The checksum is copied
     * into ProtoData but not compared here.
     */
    override fun onNotifyData(data: ByteArray) {

        // Chunks are appended, so a frame split over several notifications is parsed from the
        // joined bytes.
        notifyBuffer.write(data)

        val buffer = notifyBuffer.toByteArray()

        // 帧头 6 字节 + KEY 2 字节 + Key Flag 1 字节
        val minHeaderSize = 9
        // Fewer than 9 bytes cannot hold the key and flag; the method returns and the chunk stays
        // buffered.
        if (buffer.size < minHeaderSize) return

        val header = buffer[0].toInt() and 0xFF

        val type = buffer[1].toInt() and 0xFF

        val length = ((buffer[2].toInt() and 0xFF) shl 8) or (buffer[3].toInt() and 0xFF)

        val checksum = ((buffer[4].toInt() and 0xFF) shl 8) or (buffer[5].toInt() and 0xFF)

        val keyCode = ((buffer[6].toInt() and 0xFF) shl 8) or (buffer[7].toInt() and 0xFF)

        // An unknown key code maps to BLE_KEY_NONE, and an unknown flag byte maps to UPDATE.
        val key = BleKey.values().firstOrNull { it.code == keyCode } ?: BleKey.BLE_KEY_NONE

        val operation = KeyFlag.values().firstOrNull { it.code == (buffer[8].toInt() and 0xFF) }
            ?: KeyFlag.UPDATE

        val payloadOffset = 6
        // With length 10, the frame ends at byte 16. Any bytes past that belong to the next frame
        // and are handled by the recursive call at the end.
        val frameEnd = payloadOffset + length
        val protoData = ProtoData(
            header,
            type,
            length,
            checksum,
            key,
            operation,
            buffer.copyOfRange(payloadOffset, minOf(frameEnd, buffer.size))
        )

        // 数据未收全时保留缓冲，等待后续通知包
        if (protoData.payload.size != protoData.length) return
        // Any frame whose type is not 0x11 is answered with a queued ACK frame that echoes its key
        // and flag and has an empty payload. The ACK is queued only when no command is in SENDING
        // state.
        if (protoData.type != 0x11) {
            val cmd = BleCommand(
                SendDataType.SET_ACK,
                protoData.key,
                protoData.operation,
                ByteArray(0),
                true
            )

            val currentCmd = currentBatch?.current

            if (currentCmd != null && currentCmd.state == CmdState.SENDING) {
                LogUtil.log(LogUtil.level, "RingBleDataManager", "")
            } else
                enqueueBatch(CmdBatch(listOf(cmd)))
        }
        LogUtil.log(
            LogUtil.level,
            "RingBleDataManager", "handleProtocol payload ${ByteConvertUtil.bytesToHexString(protoData.payload)}"
        )


        // Frames with keys in 1281..1535 are not passed on one by one; they reach callbacks only
        // as the combined reply built below.
        if (protoData.key.code !in 1281..1535) {
            CallbackRegistry.getInstance().handleFrame(ReceivedFrame(protoData))
        }
        val cmd = currentBatch?.current
        // A reply counts for the current command only when the keys match. Other frames leave the
        // queue unchanged.
        if (cmd != null && cmd.cmdKey == protoData.key) {

            cmd.responseReceived = true
            // Send-type handling runs only after the write has been confirmed. Otherwise
            // onWriteSuccess finishes the command when the confirmation arrives.
            if (cmd.writeDone) {

                if (protoData.key.code in 1281..1535) {
                    // Length 3 or less means the payload holds only the key and flag. The first
                    // data frame is stored whole, and later frames drop their 3-byte key/flag
                    // prefix. For example, frames of length 10 and 8 leave 10 + 5 = 15 bytes: one
                    // prefix followed by the joined data.
                    if (protoData.length > 3) {
                        if (healthDataBuffer.size() == 0) {
                            healthDataBuffer.write(protoData.payload)
                        } else {
                            healthDataBuffer.write(
                                protoData.payload,
                                3,
                                protoData.payload.size - 3
                            )
                        }
                    }
                }

                // 按发送类型处理响应
                when (cmd.cmdSendType) {

                    // These send types complete on their first matching reply.
                    SendDataType.SET_ACK, SendDataType.GET_ACK -> {

                        finishCurrentCmd()
                    }

                    // 含睡眠数据删除处理
                    SendDataType.GET_SLEEP -> {

                        // Without DELETE, each reply is followed by an empty request frame, and a
                        // reply with no data (length 3 or less) sets sleepLastDelete. A DELETE
                        // reply after that flag delivers the buffer. A DELETE reply before it
                        // triggers another empty request.
                        if (protoData.operation == KeyFlag.DELETE) {

                            if (sleepLastDelete) {

                                sleepLastDelete = false
                                // The delivered frame keeps the header, type, checksum, key and
                                // flag of the last reply, but its length and payload are the whole
                                // buffer.
                                val reply = ProtoData(
                                    protoData.header,
                                    protoData.type,
                                    healthDataBuffer.size(),
                                    protoData.checksum,
                                    protoData.key,
                                    protoData.operation,
                                    healthDataBuffer.toByteArray()
                                )

                                CallbackRegistry.getInstance().handleFrame(ReceivedFrame(reply))
                                healthDataBuffer.reset()
                                finishCurrentCmd()

                            } else {

                                // Both flags are cleared so this reply cannot finish the command
                                // in onWriteSuccess. The next write and reply have to happen
                                // first.
                                cmd.responseReceived = false
                                cmd.writeDone = false
                                RingConnectBleManager.writeRw(cmd.buildEmptyRetryFrame())
                                scheduleTimeout()
                            }

                        } else {

                            // 收到空数据帧，标记等待删除回复
                            if (protoData.length <= 3) {
                                sleepLastDelete = true
                            }
                            cmd.responseReceived = false
                            cmd.writeDone = false
                            RingConnectBleManager.writeRw(cmd.buildEmptyFrame())
                            scheduleTimeout()
                        }
                    }

                    // Keeps requesting with empty frames until a reply carries the DELETE flag,
                    // and then delivers everything gathered.
                    SendDataType.GET_UNTIL_DELETE -> {

                        if (protoData.operation == KeyFlag.DELETE) {
                            val reply = ProtoData(
                                protoData.header,
                                protoData.type,
                                healthDataBuffer.size(),
                                protoData.checksum,
                                protoData.key,
                                protoData.operation,
                                healthDataBuffer.toByteArray()
                            )

                            CallbackRegistry.getInstance().handleFrame(ReceivedFrame(reply))

                            healthDataBuffer.reset()

                            finishCurrentCmd()

                        } else {

                            if (protoData.length > 3) {

                                cmd.responseReceived = false
                                cmd.writeDone = false

                                RingConnectBleManager.writeRw(cmd.buildEmptyRetryFrame())
                                scheduleTimeout()

                            } else {

                                cmd.responseReceived = false
                                cmd.writeDone = false

                                RingConnectBleManager.writeRw(cmd.buildEmptyFrame())
                                scheduleTimeout()
                            }
                        }
                    }

                    // Keeps requesting while replies carry data. The first reply of length 3 or
                    // less delivers the buffer and finishes the command.
                    SendDataType.GET_UNTIL_EMPTY -> {

                        if (protoData.length > 3) {

                            cmd.responseReceived = false
                            cmd.writeDone = false

                            RingConnectBleManager.writeRw(cmd.buildEmptyRetryFrame())
                            scheduleTimeout()

                        } else {

                            val reply = ProtoData(
                                protoData.header,
                                protoData.type,
                                healthDataBuffer.size(),
                                protoData.checksum,
                                protoData.key,
                                protoData.operation,
                                healthDataBuffer.toByteArray()
                            )

                            CallbackRegistry.getInstance().handleFrame(ReceivedFrame(reply))
                            healthDataBuffer.reset()
                            finishCurrentCmd()
                        }
                    }
                }
            }
        }

        // Cleared before the recursive call, so the leftover bytes start a fresh buffer and are
        // not joined with the frame just handled.
        notifyBuffer.reset()
        // Bytes past this frame (two frames in one notification) start the next frame.
        if (buffer.size > frameEnd) onNotifyData(buffer.copyOfRange(frameEnd, buffer.size))
    }

    /**
     * A failed write is resent until retryCount passes 2, so there are at most two resends per
     * send. After that, the failure is reported and the queue moves on.
     */
    override fun onWriteFail() {
        synchronized(this) {

            val batch = currentBatch ?: return

            val cmd = batch.current ?: return

            cmd.retryCount++

            if (cmd.retryCount <= 2) {

                resendCmd(cmd)

            } else {

                if (cmd.cmdKey.code in 1281..1535) {
                    resetHealthBuffer("write fail ${cmd.cmdKey}")
                }
                CallbackRegistry.getInstance().notifyFailure(cmd.cmdKey.code)
                finishCurrentCmd()
            }
        }
    }

    /**
     * Writes the stored sendingData as is, so a retry repeats the last frame built, which may be
     * an empty follow-up frame. retryCount is left unchanged.
     */
    fun resendCmd(cmd: BleCommand) {
        cmd.state = CmdState.SENDING
        cmd.writeDone = false
        cmd.responseReceived = false
        LogUtil.log(LogUtil.level, "RingBleDataManager", "resendCmd 重发 ${cmd.retryCount}")
        RingConnectBleManager.writeRw(cmd.sendingData)

        scheduleTimeout()
    }
    /**
     * Wraps one non-ACK command in its own batch, so it runs after all earlier batches.
     */
    fun enqueueCommand(
        bleKey: BleKey,
        bleKeyFlag: KeyFlag,
        payload: ByteArray,
        sendDataType: SendDataType
    ) {

        val batch = CmdBatch(
            listOf(
                BleCommand(
                    cmdSendType = sendDataType,
                    cmdKey = bleKey,
                    cmdKeyFlag = bleKeyFlag,
                    cmdPayload = payload,
                    ackRequired = false
                )
            )
        )

        enqueueBatch(batch)
    }

    /**
     * Each send restarts a single 5000 ms timer, so at most one timeout is pending at a time.
     */
    fun scheduleTimeout() {
        mainHandler.removeCallbacks(cmdTimeoutRunnable)
        mainHandler.postDelayed(cmdTimeoutRunnable, 5000)
    }
}
