// Stand-in for the platform host: loads a scenario, calls the services and prints results and data.
package kd.bos.service;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.EntityStore;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class ServiceRunner {
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.USE_LONG_FOR_INTS)
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    public static void main(String[] args) throws Exception {
        List<Map<String, Object>> calls = load(new File(args[0]));
        RequestContext.copyAndSet(new RequestContext(1L, UUID.randomUUID().toString()));
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> call : calls) {
            results.add(call(call));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", results);
        out.put("data", EntityStore.dump());
        out.put("cache", SWCAppCache.dump());
        out.put("messages", MessageQueue.messages());
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(out));
    }

    /** Loads the scenario's data and cache; returns its calls. */
    public static List<Map<String, Object>> load(File scenarioFile) throws Exception {
        Map<String, Object> scenario = MAPPER.readValue(scenarioFile, Map.class);
        EntityStore.load((Map) scenario.getOrDefault("data", Collections.emptyMap()));
        ((Map<String, Map<String, Object>>) scenario.getOrDefault("cache", Collections.emptyMap()))
                .forEach((app, entries) -> entries.forEach((key, value) -> SWCAppCache.get(app).put(key, value)));
        return (List) scenario.getOrDefault("calls", Collections.emptyList());
    }

    private static Map<String, Object> call(Map<String, Object> call) throws InterruptedException {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("service", call.get("service"));
        entry.put("method", call.get("method"));
        List<Object> args = (List) call.getOrDefault("args", Collections.emptyList());
        try {
            Class<?> type = Class.forName((String) call.get("service"));
            Method method = null;
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(call.get("method")) && candidate.getParameterCount() == args.size()) {
                    method = candidate;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(call.get("service") + "." + call.get("method"));
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = MAPPER.convertValue(args.get(i), MAPPER.constructType(method.getGenericParameterTypes()[i]));
            }
            entry.put("result", method.invoke(type.getDeclaredConstructor().newInstance(), values));
        } catch (InvocationTargetException e) {
            entry.put("error", String.valueOf(e.getCause().getMessage()));
        } catch (Exception e) {
            entry.put("error", String.valueOf(e.getMessage()));
        }
        ThreadPools.awaitIdle();
        return entry;
    }
}
