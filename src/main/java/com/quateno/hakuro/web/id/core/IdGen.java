/*
 * Produces 64-bit IDs from three parts: milliseconds since the configured start time, a fixed
 * sharding number and a per-millisecond sequence. The public next is synchronized, so the last
 * timestamp and sequence it shares are updated by one caller at a time.
 */
package com.quateno.hakuro.web.id.core;

import com.quateno.hakuro.web.id.config.GeneratorProperties;

public class IdGen {

    /**雪花算法配置类*/
    private GeneratorProperties properties;

    /**记录上一次 ID 时间戳*/
    private long lastTimestamp;

    /**分片 ID*/
    private long shardingId;

    /**当前分片序列号*/
    private long sequenceId;

    public IdGen(long shardingId, GeneratorProperties properties){
        this.properties = properties;
        this.lastTimestamp = 0;
        this.shardingId = shardingId;
        this.sequenceId = 0;
    }

    /**
     * 下一个 ID
     * @return id
     */
    public synchronized long next(){
        return next(System.currentTimeMillis());
    }

    /**
     * 下一个 ID
     * @param current 当前时间戳
     * @return id
     */
    private long next(long current){
        // A new millisecond resets the sequence to 0.
        if (current > this.lastTimestamp){
            this.sequenceId = 0;
            this.lastTimestamp = current;
        }else if(current == this.lastTimestamp){
            // 分片序列号最大值
            long seqMax = (1L << properties.getSeqBits()) - 1;
            // With 12 sequence bits seqMax is 4095, so each millisecond yields up to 4096 IDs
            // before waiting.
            if(this.sequenceId  < seqMax){
                ++this.sequenceId;
            }else{
                // 超出最大序列号，堵塞到下一毫秒
                return next(tilNextMillis(this.lastTimestamp));
            }
        }else{
            // A clock that moved backwards throws rather than reuse earlier timestamps.
            throw new IllegalStateException("timestamp error");
        }

        // With 10 sharding and 12 sequence bits, the time offset shifts left 22, sharding left 12,
        // and the sequence fills the low bits.
        return ((current - properties.getStartTime()) << (properties.getShardingBits() + properties.getSeqBits()))
                | (shardingId << properties.getSeqBits()) | sequenceId;
    }

    private long tilNextMillis(long current){
        long next = System.currentTimeMillis();
        // Busy-waits until the clock passes the given millisecond.
        while (next <= current){
            next = System.currentTimeMillis();
        }
        return next;
    }
}
