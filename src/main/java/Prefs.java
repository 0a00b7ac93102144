/*
 * Holds the browser settings as static fields with their defaults and persists them in MIDP record
 * stores chosen from ArrayUtil.storeNames. There are two record layouts. saveEntry and loadEntry
 * write named entries (a UTF name, an int length, then the bytes) for bookmarks, history and
 * ext:cd_d data in stores 1 and 2. The settings, credentials and serial-number records in store 0
 * instead start with a two-byte key that findRecordByContent matches. Calls open a store through
 * openStore, find the record, then read it or replace or add it, with saves first checking free
 * space through checkSpace. Every encode method and its matching load method must list fields in
 * the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 持久化存储管理器
 * 
 * 负责管理应用程序的配置信息和用户偏好设置
 * 使用RMS(Record Management System)进行数据持久化存储
 * 支持书签、历史记录、登录信息等数据的保存和加载
 * 
 */
public final class Prefs {
    /** 字体大小 */
    public static byte fontSize = 0;
    /** 图片质量 */
    public static byte imageQuality = 1;
    /** 网络模式（0 经 WAP 网关，1 直连） */
    public static byte networkMode = 1;
    /** 缓存模式 */
    public static byte cacheMode = 0;
    /** 缩放级别 */
    public static byte zoomLevel = 4;
    /** 下载方式 */
    public static byte downloadType = 0;
    /** 预加载 */
    public static byte preLoad = 0;
    /** 平滑滚动 */
    public static boolean smoothScroll = false;
    /** 是否启用Cookies */
    public static boolean enableCookies = true;
    /** User-Agent 序号 */
    public static byte userAgentIndex = 0;
    
    /** 起始页 */
    public static byte startPage = 0;
    /** 选择样式 */
    private static byte selectionStyle = 1;
    /** 刷新率 */
    public static byte refreshRate = 1;
    /** 自动加载图片 */
    public static boolean autoLoad = true;
    
    /** 自动保存 */
    public static boolean autoSave = true;
    /** 确认退出 */
    public static boolean confirmExit = true;
    /** 保存历史记录 */
    public static boolean saveHistory = false;
    /** 屏蔽弹出窗口 */
    public static boolean blockPopups = true;
    /** 屏蔽脚本 */
    public static boolean blockScripts = true;
    
    /** 缓存超时时间 */
    private static int cacheTimeout = 300;
    /** 导航模式 */
    public static byte navigationMode = 1;
    /** 键盘模式 */
    public static byte keyMode = 0;
    /** 保留字段 */
    private static byte reservedFlag = 0;
    /** 首次运行标志 */
    public static boolean firstRun = true;
    /** 分配服务器（0 assignServer，1 dispatchServer） */
    public static byte serverIndex = 0;
    /** Lay out proxied WML replies as direct pages (page.loadMode 1); no setting changes it. */
    public static boolean wapLayout = false;
    
    /** 首次检测到的可用存储空间（字节，-1为未初始化） */
    private static int freeStoreSize = -1;
    
    /**
     * 打开指定名称的记录存储
     * 
     * 打开名为storeName的RMS记录存储，如果forceRecreate为true则先删除再重建
     * 如果打开失败，会删除该存储后重试一次
     * 
     * @param storeName 存储名称
     * @param forceRecreate 是否强制重建（先删除后创建）
     * @return RecordStore实例，如果打开失败返回null
     */
    private static final RecordStore openStore(String storeName, boolean forceRecreate) {
        // Each open gets at most two attempts; the flag retried marks that the delete-and-retry path has
        // already been used.
        RecordStore store = null;
        int retried = 0;

        try {
            // A forced rebuild deletes the store first. Any failure, for example when no store
            // exists yet, is ignored, and the open below then creates the store.
            if(forceRecreate) {
                RecordStore.deleteRecordStore(storeName);
            }
        } catch(Exception e) {
            
        }
        
        while(true) {
            try {
                // 私有访问模式，其他套件不可写
                store = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_PRIVATE, false);
                break;
            } catch(RecordStoreNotFoundException e) {
                // A not-found error ends the loop with store still null.
                break;
            } catch(Exception e1) {
                
                // Any other failure deletes the store, losing all its records, and tries the open
                // once more. A second failure ends the loop with null.
                if(retried == 0) {
                    retried = 1;
                    closeStore(null);
                    try {
                        RecordStore.deleteRecordStore(storeName);
                    } catch(Exception e2) {}
                } else {
                    break;
                }
            }
        }
        
        return store;
    }

    /**
     * 检查存储空间
     * 
     * 检查RecordStore的可用空间，如果空间不足则返回错误码
     * 
     * @param store RecordStore实例
     * @return 空间状态码（0=空间不足，1=空间充足，2=存储未打开）
     */
    private static int checkSpace(RecordStore store) {
        int available = 0;

        try {
            available = store.getSizeAvailable();
            
            // Only the first reading is kept in freeStoreSize; later calls leave it unchanged.
            if(freeStoreSize == -1) {
                freeStoreSize = available;
            }
        } catch(RecordStoreNotOpenException e) {
            return 2;
        }
        
        // Fewer than 1024 free bytes counts as full: 800 gives 0 and 4096 gives 1. Callers stop
        // only on 0, so an unopened store (2) lets them go on.
        if(available < 1024) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 根据索引名查找记录ID
     * 
     * 在RecordStore中查找索引名为indexName的记录，返回其记录ID
     * 
     * @param store RecordStore实例
     * @param indexName 索引名称
     * @return 记录ID，如果未找到返回-1
     */
    private static int findRecordId(RecordStore store, String indexName) {
        if(store == null) {
            return -1;
        }

        if(indexName == null) {
            return -1;
        }

        int count = 0;
        
        RecordEnumeration re = null;
        
        int recordId = 0;
        
        try {
            // Walks every record in enumeration order and compares its leading UTF string with
            // indexName; the first match wins.
            re = store.enumerateRecords(null, null, false);
            count = re.numRecords();
            
            for(int k = 1; k <= count; k++) {
                recordId = re.nextRecordId();
                byte[] rb = store.getRecord(recordId);
                
                ByteArrayInputStream bais = new ByteArrayInputStream(rb);
                DataInputStream dis = new DataInputStream(bais);
                
                // A record whose start does not read as a UTF string is skipped by the inner
                // catch, and the search goes on.
                try {
                    String s = dis.readUTF();
                    
                    if(indexName.equals(s)) {
                        try {
                            dis.close();
                            bais.close();
                        } catch(Exception e1) {}
                        
                        return recordId;
                    }
                } catch(Exception e2) {
                } finally {
                    try {
                        dis.close();
                        bais.close();
                    } catch(Exception e1) {}
                }
            }
        } catch(Exception e) {
            // A failure from the store itself, in the enumeration or in getRecord, gives -1.
            return -1;
        }
        
        return -1;
    }

    /**
     * 根据字节内容查找记录ID
     * 
     * 在RecordStore中查找内容与bytes匹配的记录，返回其记录ID
     * 
     * @param store RecordStore实例
     * @param bytes 要查找的字节数组
     * @return 记录ID，如果未找到返回-1
     */
    private static int findRecordByContent(RecordStore store, byte[] bytes) {
        if(store == null) {
            return -1;
        }

        if(bytes == null) {
            return -1;
        }

        int recordId = 0;
        
        RecordEnumeration re = null;
        int count = 0, j;
        
        try {
            re = store.enumerateRecords(null, null, false);
            count = re.numRecords();
            
            for(j = 1; j <= count; j++) {
                recordId = re.nextRecordId();
                byte[] rb = store.getRecord(recordId);
                
                // Only the first bytes.length bytes of each record are compared. The key { -64,
                // 100 } therefore matches any record that begins with those two bytes, whatever
                // follows.
                byte[] prefix = new byte[bytes.length];
                // A record shorter than the key makes arraycopy throw, and the outer catch then
                // returns -1 for the whole search.
                System.arraycopy(rb, 0, prefix, 0, prefix.length);
                
                if(ArrayUtil.bytesEqual(prefix, bytes)) {
                    return recordId;
                }
            }
        } catch(Exception e) {
            return -1;
        }
        
        return -1;
    }

    /**
     * 添加新记录
     * 
     * 同步方法，向RecordStore中添加一条新记录
     * 
     * @param store RecordStore实例
     * @param data 要添加的字节数组数据
     */
    private static synchronized void addRecord(RecordStore store, byte[] data) throws RecordStoreException {
        // These write helpers are static synchronized and lock on Prefs.class, the same lock
        // saveEntry and storeRecord hold; the lock is reentrant, so nested calls do not block.
        store.addRecord(data, 0, data.length);
    }

    /**
     * 替换指定记录
     * 
     * 同步方法，替换RecordStore中指定ID的记录
     * 
     * @param store RecordStore实例
     * @param data 新的字节数组数据
     * @param recordId 要替换的记录ID
     */
    private static synchronized void replaceRecord(RecordStore store, byte[] data, int recordId) throws RecordStoreException {
        store.setRecord(recordId, data, 0, data.length);
    }

    /**
     * 删除指定记录
     * 
     * 同步方法，从RecordStore中删除指定ID的记录
     * 
     * @param store RecordStore实例
     * @param recordId 要删除的记录ID
     */
    private static synchronized void deleteRecord(RecordStore store, int recordId) throws RecordStoreException {
        store.deleteRecord(recordId);
    }

    /**
     * 关闭RecordStore
     * 
     * 安全关闭RecordStore，忽略可能的异常
     * 
     * @param store RecordStore实例
     */
    private static void closeStore(RecordStore store) {
        // A null store is ignored, so callers can pass a store that never opened.
        if(store == null) return;
        
        try {
            store.closeRecordStore();
        } catch(Exception e) {}
    }

    /**
     * 保存数据条目
     * 
     * 同步方法，将字节数组数据以指定的索引名保存到RecordStore
     * 如果记录已存在则替换，否则添加新记录
     * 替换失败时会删除旧记录后重新添加
     * 空间不足时，仅书签和ext:cd_d条目会重建整个存储后再保存
     * 
     * @param bytes 要保存的字节数组数据
     * @param storeName 存储名称
     * @param indexName 索引名称
     * @return true表示保存成功，false表示保存失败
     */
    private static synchronized boolean saveEntry(byte[] bytes, String storeName, String indexName) {
        int i = 0;

        RecordStore store = Prefs.openStore(storeName, false);
        
        boolean saved = false;
        
        if(store == null) {
            return false;
        }
        
        // Free space is checked before anything is written.
        i = checkSpace(store);
        
        if(i == 0) {
            closeStore(store);

            if(indexName == null) {
                saved = false;
            } else if("ext:bmk".equals(indexName) || "ext:cd_d".equals(indexName)) {
                saved = true;
            } else {
                saved = false;
            }
            
            if(saved) {
                store = Prefs.openStore(storeName, true);
                
                if(store == null) {
                    return false;
                }
                
            } else {
                // Any other entry gives up with false, and the store has already been closed.
                return false;
            }
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            // The record layout is UTF name, int length, then payload. For "ext:bmk" with 100
            // bytes that is 2+7 name bytes, 4 length bytes and 100 payload bytes, 113 in all.
            // loadEntry reads the parts back in this order.
            dos.writeUTF(indexName);
            dos.writeInt(bytes.length);
            dos.write(bytes, 0, bytes.length);
            
            baos.flush();
            byte[] rb = baos.toByteArray();
            
            // An existing record is replaced in place, so each name keeps a single record.
            i = findRecordId(store, indexName);
            
            try {
                if(i != -1) {
                    replaceRecord(store, rb, i);
                } else {
                    addRecord(store, rb);
                }
            } catch(Exception e1) {
                // If the write fails, the old record is deleted and the data is added again. When
                // i is -1 the delete throws and is ignored. A failure of the second add reaches
                // the outer catch and gives false.
                try {
                    deleteRecord(store, i);
                } catch(Exception e2) {}
                
                addRecord(store, rb);
            }
        } catch(Exception e) {
            saved = false;
            return saved;
        } catch(Throwable t) {
            saved = false;
            return saved;
        } finally {
            try {
                dos.close();
                baos.close();
            } catch(Exception e) {}
            
            // The finally closes the store on every path past the space check, including the
            // returns inside the catches.
            closeStore(store);
        }
        
        saved = true;
        return saved;
    }

    /**
     * 加载数据条目
     * 
     * 从RecordStore中加载指定索引名的数据条目
     * 
     * @param storeName 存储名称
     * @param indexName 索引名称
     * @return 字节数组数据，如果未找到返回null
     */
    private static byte[] loadEntry(String storeName, String indexName) {
        RecordStore store = Prefs.openStore(storeName, false);

        if(store == null) {
            return null;
        }

        // A missing name closes the store and returns null.
        int recordId = findRecordId(store, indexName);
        
        if(recordId == -1) {
            closeStore(store);
            return null;
        }
        
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte[] bytes = null;
        
        try {
            byte[] rb = store.getRecord(recordId);
            
            bais = new ByteArrayInputStream(rb);
            dis = new DataInputStream(bais);
            
            // The name is read only to skip past it.
            dis.readUTF();

            // The stored length sizes the array, so the payload must follow the int exactly as
            // saveEntry wrote it.
            bytes = new byte[dis.readInt()];
            
            dis.read(bytes);
            
            return bytes;
        } catch(Exception e) {
            // On failure the method returns bytes as it stands: null if the failure came before
            // allocation, otherwise the array already made.
            return bytes;
        } finally {
            closeStore(store);
            
            try {
                if(dis != null) {
                    dis.close();
                }

                if(bais != null) {
                    bais.close();
                }
            } catch(Exception e2) {}
        }
    }
    
    /**
     * 保存书签数据
     * 
     * @param bytes 书签数据字节数组
     * @return true表示保存成功，false表示保存失败
     */
    public static final boolean saveBookmarks(byte[] bytes) {
        // Bookmarks and history share store 1 and are told apart only by their entry names.
        return saveEntry(bytes, ArrayUtil.storeNames[1], "ext:bmk");
    }
    
    /**
     * 加载书签数据
     * 
     * @return 书签数据字节数组
     */
    public static final byte[] loadBookmarks() {
        return loadEntry(ArrayUtil.storeNames[1], "ext:bmk");
    }
    
    /**
     * 保存历史记录数据
     * 
     * 同步方法，将历史记录数据保存到RecordStore
     * 
     * @param bytes 历史记录数据字节数组
     * @return true表示保存成功，false表示保存失败
     */
    public static final synchronized boolean saveHistoryData(byte[] bytes) {
        return saveEntry(bytes, ArrayUtil.storeNames[1], "ext:his");
    }
    
    /**
     * 加载历史记录数据
     * 
     * @return 历史记录数据字节数组
     */
    public static final byte[] loadHistoryData() {
        return loadEntry(ArrayUtil.storeNames[1], "ext:his");
    }
    
    /**
     * 保存ext:cd_d条目数据
     * 
     * 同步方法，将数据保存到第三个RecordStore
     * 
     * @param bytes 数据字节数组
     * @return true表示保存成功，false表示保存失败
     */
    public static final synchronized boolean saveCdData(byte[] bytes) {
        // ext:cd_d is the only entry in this file kept in store 2.
        return saveEntry(bytes, ArrayUtil.storeNames[2], "ext:cd_d");
    }
    
    /**
     * 加载ext:cd_d条目数据
     * 
     * @return 数据字节数组
     */
    public static final byte[] loadCdData() {
        return loadEntry(ArrayUtil.storeNames[2], "ext:cd_d");
    }
    
    /**
     * 保存高级设置
     * 
     * 将高级设置数据编码后保存到RecordStore
     * 
     * @return true表示保存成功，false表示保存失败
     */
    public static final boolean saveAdvancedSettings() {
        RecordStore store = openStore(ArrayUtil.storeNames[0], false);
        
        if(store == null) {
            return false;
        }
        
        // Unlike saveEntry, this never rebuilds a full store; the save just fails.
        if(checkSpace(store) == 0) {
            closeStore(store);
            return false;
        }
        
        // The two-byte key marks the advanced-settings record. encodeAdvancedSettings writes it
        // first, and findRecordByContent matches it against the start of each record.
        byte[] keyPrefix = new byte[] { -64, 101 };
        int recordId = findRecordByContent(store, keyPrefix);
        // If encoding fails, rb is null and the write below throws, which the catch turns into
        // false.
        byte[] rb = encodeAdvancedSettings(keyPrefix);
        
        try {
            if(recordId != -1) {
                replaceRecord(store, rb, recordId);
            } else {
                addRecord(store, rb);
            }
        } catch(Exception e1) {
            return false;
        } catch(Throwable t) {
            return false;
        } finally {
            closeStore(store);
        }
        
        return true;
    }
    
    /**
     * 保存基本设置
     * 
     * 同步方法，将基本设置数据编码后保存到RecordStore
     * 
     * @return true表示保存成功，false表示保存失败
     */
    public static final synchronized boolean saveBasicSettings() {
        RecordStore store = openStore(ArrayUtil.storeNames[0], false);
        
        if(store == null) {
            return false;
        }
        
        if(checkSpace(store) == 0) {
            closeStore(store);
            return false;
        }
        
        // This key differs from the advanced key only in its second byte, and that byte is all
        // that keeps the two records apart.
        byte[] keyPrefix = new byte[] { -64, 100 };
        int recordId = findRecordByContent(store, keyPrefix);
        byte[] rb = encodeBasicSettings(keyPrefix);
        
        try {
            if(recordId != -1) {
                replaceRecord(store, rb, recordId);
            } else {
                addRecord(store, rb);
            }
        } catch(Exception e1) {
            return false;
        } catch(Throwable t) {
            return false;
        } finally {
            closeStore(store);
        }
        
        return true;
    }
    
    /**
     * 加载基本设置
     * 
     * 从RecordStore中加载基本设置数据并解码
     * 
     * @return true表示加载成功，false表示加载失败
     */
    public static final boolean loadBasicSettings() {
        RecordStore store = openStore(ArrayUtil.storeNames[0], false);
        
        if(store == null) {
            return false;
        }
        
        byte[] keyPrefix = new byte[] { -64, 100 };
        int recordId = findRecordByContent(store, keyPrefix);
        
        if(recordId == -1) {
            closeStore(store);
            return false;
        }
        
        boolean loaded = false;
        
        try {
            byte[] rb = store.getRecord(recordId);
            
            ByteArrayInputStream bais = new ByteArrayInputStream(rb);
            DataInputStream dis = new DataInputStream(bais);
            
            // This reads past the two key bytes into keyPrefix, which already holds them.
            dis.read(keyPrefix, 0, keyPrefix.length);
            
            // The read order mirrors encodeBasicSettings: seven bytes, two booleans, two bytes, 13
            // bytes in all with the key. A shorter record throws part-way, so fields read before
            // the failure keep their new values and the method returns false.
            fontSize = dis.readByte();
            imageQuality = dis.readByte();
            networkMode = dis.readByte();
            cacheMode = dis.readByte();
            zoomLevel = dis.readByte();
            downloadType = dis.readByte();
            preLoad = dis.readByte();
            smoothScroll = dis.readBoolean();
            enableCookies = dis.readBoolean();
            keyMode = dis.readByte();
            reservedFlag = dis.readByte();
            loaded = true;
            
            // loaded is already true here, so a failure while closing still reports success.
            dis.close();
            bais.close();
        } catch(Exception e1) {
            return loaded;
        } catch(Throwable t) {
            return loaded;
        } finally {
            closeStore(store);
        }
        
        return true;
    }
    
    /**
     * 加载高级设置
     * 
     * 从RecordStore中加载高级设置数据并解码
     * 
     * @return 始终返回false
     */
    public static final boolean loadAdvancedSettings() {
        RecordStore store = openStore(ArrayUtil.storeNames[0], false);
        
        if(store == null) {
            return false;
        }
        
        byte[] keyPrefix = new byte[] { -64, 101 };
        int recordId = findRecordByContent(store, keyPrefix);
        
        if(recordId == -1) {
            closeStore(store);
            return false;
        }
        
        try {
            byte[] rb = store.getRecord(recordId);
            
            ByteArrayInputStream bais = new ByteArrayInputStream(rb);
            DataInputStream dis = new DataInputStream(bais);
            
            dis.read(keyPrefix, 0, keyPrefix.length);
            
            // The order mirrors encodeAdvancedSettings: three bytes, a four-byte int, eight
            // booleans and three bytes, 20 bytes in all with the key. Fields read before a failure
            // keep their new values.
            userAgentIndex = dis.readByte();
            selectionStyle = dis.readByte();
            navigationMode = dis.readByte();
            cacheTimeout = dis.readInt();
            autoLoad = dis.readBoolean();
            autoSave = dis.readBoolean();
            confirmExit = dis.readBoolean();
            saveHistory = dis.readBoolean();
            blockPopups = dis.readBoolean();
            blockScripts = dis.readBoolean();
            // The two constant false booleans the encoder writes are read and dropped, keeping
            // later fields aligned.
            dis.readBoolean();
            dis.readBoolean();
            startPage = dis.readByte();
            refreshRate = dis.readByte();
            serverIndex = dis.readByte();
            
            dis.close();
            bais.close();
        } catch(Exception e1) {
            return false;
        } catch(Throwable t) {
            return false;
        } finally {
            closeStore(store);
        }
        
        return false;
    }
    
    /**
     * 编码基本设置
     * 
     * 将基本设置数据编码为字节数组
     * 
     * @param prefix 前缀字节数组
     * @return 编码后的字节数组，如果编码失败返回null
     */
    private static byte[] encodeBasicSettings(byte[] prefix) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            // The key goes first so findRecordByContent can match the record by its leading bytes.
            dos.write(prefix, 0, prefix.length);
            dos.writeByte(fontSize);
            dos.writeByte(imageQuality);
            dos.writeByte(networkMode);
            dos.writeByte(cacheMode);
            dos.writeByte(zoomLevel);
            dos.writeByte(downloadType);
            dos.writeByte(preLoad);
            dos.writeBoolean(smoothScroll);
            dos.writeBoolean(enableCookies);
            dos.writeByte(keyMode);
            dos.writeByte(reservedFlag);
            
            // A failure anywhere returns null, and the calling save then reports false.
            return baos.toByteArray();
        } catch(Exception e1) {
            return null;
        } catch(Throwable t) {
            return null;
        } finally {
            try {
                dos.close();
                baos.close();
            } catch(Exception e2) {}
        }
    }
    
    /**
     * 编码高级设置
     * 
     * 将高级设置数据编码为字节数组
     * 
     * @param prefix 前缀字节数组
     * @return 编码后的字节数组，如果编码失败返回null
     */
    private static byte[] encodeAdvancedSettings(byte[] prefix) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            dos.write(prefix, 0, prefix.length);
            dos.writeByte(userAgentIndex);
            dos.writeByte(selectionStyle);
            dos.writeByte(navigationMode);
            dos.writeInt(cacheTimeout);
            dos.writeBoolean(autoLoad);
            dos.writeBoolean(autoSave);
            dos.writeBoolean(confirmExit);
            dos.writeBoolean(saveHistory);
            dos.writeBoolean(blockPopups);
            dos.writeBoolean(blockScripts);
            // These two constants fill slots that loadAdvancedSettings reads and discards.
            dos.writeBoolean(false);
            dos.writeBoolean(false);
            dos.writeByte(startPage);
            dos.writeByte(refreshRate);
            dos.writeByte(serverIndex);
            
            return baos.toByteArray();
        } catch(Exception e1) {
            return null;
        } catch(Throwable t) {
            return null;
        } finally {
            try {
                dos.close();
                baos.close();
            } catch(Exception e2) {}
        }
    }
    
    /**
     * 保存用户名密码
     * 
     * 将用户名和密码保存到RecordStore
     */
    public static final void saveCredentials() {
        String userName = BrowserApp.userName;
        String password = BrowserApp.password;
        
        byte[] keyPrefix = new byte[] { -64, 120 };
        byte[] rb = new byte[0];
        
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            // writeUTF throws on a null name or password. rb then stays empty, the stored record
            // holds only the key, and loadCredentials finds nothing to decode and keeps the values
            // it already had.
            dos.writeUTF(userName);
            dos.writeUTF(password);
            
            rb = baos.toByteArray();
            
            dos.close();
            baos.close();
        } catch(Exception e) {
            try {
                dos.close();
                baos.close();
            } catch(Exception e1) {}
        }
        
        // storeRecord puts the key in front of rb and replaces or adds the record.
        storeRecord(rb, keyPrefix);
    }

    /**
     * Saves BrowserApp.serialNumber in its own record (key { -64, 121 }).
     */
    public static final void saveAccount() {
        try {
            // The bytes carry no length prefix, so loadAccount takes the whole payload as the
            // serial number. A null serialNumber throws here and nothing is saved.
            storeRecord(BrowserApp.serialNumber.getBytes("UTF-8"), new byte[] { -64, 121 });
        } catch(Exception e) {}
    }

    /**
     * Reads the serial number saveAccount stored back into BrowserApp.serialNumber; without one it
     * stays as it is.
     */
    public static final void loadAccount() {
        RecordStore store = openStore(ArrayUtil.storeNames[0], false);
        if(store == null) {
            return;
        }
        // readRecordPayload drops the two key bytes, leaving exactly the UTF-8 bytes saveAccount
        // stored. A missing record gives -1 and then null.
        byte[] rb = readRecordPayload(store, findRecordByContent(store, new byte[] { -64, 121 }));
        closeStore(store);
        try {
            if(rb != null) {
                BrowserApp.serialNumber = new String(rb, "UTF-8");
            }
        } catch(Exception e) {}
    }
    
    /**
     * 加载用户名
     * 
     * 从RecordStore中加载保存的用户名和密码
     * 
     * @return 用户名，如果没有可读取的记录返回null
     */
    public static final String loadCredentials() {
        RecordStore store = openStore(ArrayUtil.storeNames[0], false);
        
        byte[] keyPrefix = new byte[] { -64, 120 };
        byte[] payload = null;
        
        if(store == null) {
            return null;
        }
        
        // A store with fewer than 1024 free bytes returns null before any read, even though
        // nothing is written here.
        if(checkSpace(store) == 0) {
            return null;
        }
        
        int recordId = findRecordByContent(store, keyPrefix);
        
        payload = readRecordPayload(store, recordId);
        closeStore(store);
        
        if(payload == null) {
            return null;
        }
        
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        
        try {
            bais = new ByteArrayInputStream(payload);
            dis = new DataInputStream(bais);
            
            // userName is set before password is read, so a failure on the second read leaves a
            // new name with the old password.
            BrowserApp.userName = dis.readUTF();
            BrowserApp.password = dis.readUTF();
            
            bais.close();
            dis.close();
        } catch(Exception e) {
            try {
                bais.close();
                dis.close();
            } catch(Exception e2) {}
        }
        
        // The return is BrowserApp.userName even when decoding failed, so the caller gets
        // whichever name was held last.
        return BrowserApp.userName;
    }
    
    /**
     * 存储记录
     * 
     * 同步方法，将字节数组数据以指定的内容匹配方式保存到RecordStore
     * 如果记录已存在则替换，否则添加新记录
     * 
     * @param data 要保存的字节数组数据
     * @param contentKey 用于匹配记录的内容键
     */
    private static synchronized void storeRecord(byte[] data, byte[] contentKey) {
        RecordStore store = Prefs.openStore(ArrayUtil.storeNames[0], false);
        int recordId;
        
        if(store == null) {
            return;
        }
        
        // With fewer than 1024 free bytes the save is dropped without telling the caller.
        if(checkSpace(store) == 0) {
            return;
        }
        
        recordId = findRecordByContent(store, contentKey);
        
        // The key must lead the record, because findRecordByContent matches on the first two bytes
        // and readRecordPayload drops them.
        byte[] rb = ArrayUtil.concatBytes(contentKey, data);
        
        // Write failures are swallowed; the store is still closed below.
        try {
            if(recordId != -1) {
                replaceRecord(store, rb, recordId);
            } else {
                addRecord(store, rb);
            }
        } catch(Exception e) {}
        
        closeStore(store);
    }
    
    /**
     * 读取记录负载
     * 
     * 从RecordStore中读取指定记录的数据负载（跳过前2字节的键）
     * 
     * @param store RecordStore实例
     * @param recordId 记录ID
     * @return 记录负载字节数组
     */
    private static byte[] readRecordPayload(RecordStore store, int recordId) {
        try {
            if(recordId == -1) {
                return null;
            }
            
            byte[] rb = store.getRecord(recordId);
            // The two key bytes are dropped: a 10-byte record gives an 8-byte payload and a bare
            // key gives an empty one. A record under two bytes throws and yields null.
            byte[] payload = new byte[rb.length - 2];
            
            System.arraycopy(rb, 2, payload, 0, payload.length);
            
            return payload;
        } catch(Exception e2) {
            return null;
        }
    }
    
    /**
     * 清除所有设置
     * 
     * 重置所有设置为默认值，并保存到RecordStore
     */
    public static final void resetSettings() {
        // The account fields are cleared in memory only; the stored credentials and serial-number
        // records are not rewritten here.
        BrowserApp.userName = "";
        BrowserApp.password = "";
        BrowserApp.homeUrl = "";
        BrowserApp.proxyHost = "";
        Prefs.fontSize = 0;
        Prefs.imageQuality = 1;
        Prefs.networkMode = 1;
        Prefs.cacheMode = 0;
        Prefs.zoomLevel = 4;
        Prefs.downloadType = 0;
        Prefs.preLoad = 0;
        Prefs.smoothScroll = false;
        Prefs.enableCookies = true;
        Prefs.userAgentIndex = 0;
        Prefs.autoLoad = true;
        Prefs.autoSave = true;
        Prefs.confirmExit = true;
        Prefs.saveHistory = false;
        Prefs.blockPopups = true;
        Prefs.blockScripts = true;
        Prefs.cacheTimeout = 300;
        Prefs.navigationMode = 1;
        Prefs.firstRun = true;
        Prefs.startPage = 0;
        Prefs.refreshRate = 1;
        Prefs.keyMode = 0;
        Prefs.reservedFlag = 0;
        
        // Only the basic and advanced records are rewritten, and a false result from either save
        // is ignored. Fields not listed above, such as selectionStyle and serverIndex, are saved
        // with their current values.
        saveBasicSettings();
        saveAdvancedSettings();
    }
}
