/*
 * Lazily built singleton that parses two host lists from system properties and hands out a host
 * from either one, optionally with a path appended. The client list serves selectOneValidHost and
 * the update list serves selectOneValidUpdateHost. Both go through selectOneHost, which returns
 * the first entry of its list.
 */
package com.obdavex.client.container;

import cn.hutool.json.JSONUtil;
import com.obdavex.client.constants.Constants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostContainer {
    private final static Logger log = LoggerFactory.getLogger(HostContainer.class);

    // 客户端list
    private final List<String> clientList;

    // 升级客户端list
    private final List<String> updateClientList;


    private static HostContainer INSTANCE = null;

    /**
     * Both properties must hold JSON arrays of strings, such as ["h1","h2"]; the lists are read
     * once here and, being final, are never reloaded.
     */
    private HostContainer(){
        String clientListStr = System.getProperty(Constants.CLIENT_LIST);
        this.clientList = JSONUtil.parseArray(clientListStr).toList(String.class);
        String updateClientListStr = System.getProperty(Constants.UPDATE_CLIENT_LIST);
        this.updateClientList = JSONUtil.parseArray(updateClientListStr).toList(String.class);
    }

    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized HostContainer getINSTANCE(){
        if(INSTANCE==null){
            INSTANCE = new HostContainer();
        }
        return INSTANCE;
    }

    public String selectOneValidHost() throws IOException {

        return selectOneHost(clientList);
    }
    private String selectOneHost(List<String> hostList) throws IOException {
        return selectOneHost(hostList,null);
    }

    /**
     * Returns the first host with path appended: for ["h1","h2"] and path "/u" it yields "h1/u",
     * and a null path yields "h1". An empty list ends in the IOException.
     */
    private String selectOneHost(List<String> hostList,String path) throws IOException {
        for(String client:hostList){
            try{
                if(path!=null){
                    // Only the loop variable changes here; the stored list keeps its original
                    // entries.
                    client += path;
                }
                return client;
            }catch (Exception e){
                log.warn("head fail, message:{}, type:{}",e.getMessage(),e.getClass().getName());
            }
        }
        throw new IOException("找不到服务");
    }

    public String selectOneValidUpdateHost(String path) throws IOException {

        return selectOneHost(updateClientList,path);
    }
}
