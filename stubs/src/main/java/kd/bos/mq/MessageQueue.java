// Stand-in for the platform's message queue: keeps and logs each message; nothing consumes them.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class MessageQueue {
    private static final List<Map<String, Object>> MESSAGES = new ArrayList<>();

    public static synchronized void publish(String queue, Object message) {
        Map<String, Object> entry = new LinkedHashMap<>(2);
        entry.put("queue", queue);
        entry.put("message", message);
        MESSAGES.add(entry);
        LoggerFactory.getLogger(MessageQueue.class).info("published to {}: {}", queue, message);
    }

    public static synchronized List<Map<String, Object>> messages() {
        return new ArrayList<>(MESSAGES);
    }

    public static synchronized void clear() {
        MESSAGES.clear();
    }
}
