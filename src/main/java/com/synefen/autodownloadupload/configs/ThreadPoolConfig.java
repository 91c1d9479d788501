/*
 * Defines a Spring-managed thread pool, registered under the bean name "taskExecutor", that other
 * beans can inject to run tasks in the background.
 */
package com.synefen.autodownloadupload.configs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ThreadPoolConfig {

    @Bean(name = "taskExecutor")
    public TaskExecutor taskExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        final int CORE_NUM = 5;
        // Extra threads beyond these 5 start only once the 500-slot queue is full, so the pool
        // grows to 5*2+1 = 11 threads only after 500 tasks are waiting.
        threadPoolTaskExecutor.setCorePoolSize(CORE_NUM);
        // 最大线程数
        threadPoolTaskExecutor.setMaxPoolSize(CORE_NUM * 2 + 1);
        // 空闲线程存活时间(秒)
        threadPoolTaskExecutor.setKeepAliveSeconds(60);
        // 线程池所使用的缓冲队列
        threadPoolTaskExecutor.setQueueCapacity(500);
        // Thread names look like "custom-thread-1", which makes this pool's threads easy to pick
        // out in logs.
        threadPoolTaskExecutor.setThreadNamePrefix("custom-thread-");

        // 等待所有任务结束后再关闭线程池
        threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(true);
        // 关闭时最多等待60秒
        threadPoolTaskExecutor.setAwaitTerminationSeconds(60);
        threadPoolTaskExecutor.initialize();

        return threadPoolTaskExecutor;
    }
}
