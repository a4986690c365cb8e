package com.example.blesdk.internal.obfuscated

import com.example.blesdk.utils.CryptoUtil

class BleCommand(
    val cmdSendType: SendDataType,   // 发送/等待ACK的数据类型
    val cmdKey: BleKey,              // 命令 KEY
    val cmdKeyFlag: KeyFlag,         // READ / UPDATE / DELETE
    val cmdPayload: ByteArray,       // 业务 payload
    val ackRequired: Boolean         // 是否为 ACK 帧（帧类型 0x11）
) {
    var writeDone = false            // BLE 数据是否写入成功（收到 onWriteSuccess）
    var responseReceived = false     // 设备是否返回数据
    var retryCount = 0               // 重试次数
    var state = CmdState.WAIT        // 当前状态
    lateinit var sendingData: ByteArray

    /**
     * 构造空 payload 数据帧
     *
     * 使用场景：
     * 1. 健康数据读取的后续请求
     * 2. 睡眠数据读取结束后的请求
     */
    fun buildEmptyFrame(): ByteArray {
        // 构造完整数据帧
        sendingData = wrapFrame(byteArrayOf())

        return sendingData
    }


    /**
     * 构造重试帧（空 payload 数据帧）
     */
    fun buildEmptyRetryFrame(): ByteArray {

        // 封装成完整数据帧
        sendingData = wrapFrame(byteArrayOf())

        return sendingData
    }

    /**
     * 协议数据帧封装
     *
     * 构造最终 BLE 传输数据格式：
     *
     * Header (1B)
     * Type   (1B)
     * Length (2B)
     * CRC16  (2B)
     * Payload (N)
     *
     * 协议格式：
     *
     * 0xAB | Type | Length | CRC16 | Payload
     */
    fun wrapFrame(payload: ByteArray): ByteArray {

        // payload 长度
        val len = payload.size

        // CRC16 校验
        val crc = CryptoUtil.CRC_16_X25(payload)

        // 总数据包长度
        // Header + Type + Length + CRC = 6 bytes
        val out = ByteArray(payload.size + 6)

        // 计算包类型（是否为 ACK 帧）
        var frameType = 0x01.toByte()

        if (ackRequired) {
            frameType = 0x11.toByte()
        }

        // 帧头
        out[0] = 0xAB.toByte()

        // 数据类型
        out[1] = frameType

        // 长度高字节
        out[2] = ((len shr 8) and 0xFF).toByte()

        // 长度低字节
        out[3] = (len and 0xFF).toByte()

        // CRC16 高字节
        out[4] = ((crc shr 8) and 0xFF).toByte()

        // CRC16 低字节
        out[5] = (crc and 0xFF).toByte()

        // 拷贝业务数据
        payload.copyInto(out, 6)

        return out
    }


}
