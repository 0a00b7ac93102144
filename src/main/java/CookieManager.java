/*
 * Keeps HTTP cookies in memory, grouped by host. storeCookies parses each Set-Cookie response
 * header with parseSetCookie and files the results under the host through addCookies. A cookie
 * whose dot-prefixed Domain attribute covers the host is also filed under that domain.
 * getCookieHeader later joins one host's stored cookies into a single request string. The only
 * shared state is cookieStore, and every lookup in it compares host strings exactly.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Cookie管理器
 * 
 * 用于管理HTTP Cookies的存储、检索和解析
 * 负责从HTTP响应中提取Cookies以及生成请求用的Cookie字符串
 * 
 */
public final class CookieManager {
    /** Cookie存储，每项为{域名, 该域名下的Cookie列表} */
    Vector cookieStore = new Vector();

    /**
     * 解析Set-Cookie头字符串
     * 
     * 解析Set-Cookie头字符串，提取Cookie名称、值和域名
     * 
     * @param cookieString Set-Cookie头字符串
     * @return Cookie对象，包含解析后的Cookie信息
     */
    public static Cookie parseSetCookie(String cookieString) {
        Cookie cookie = new Cookie();
        String[] parts;
        
        parts = ArrayUtil.split(cookieString, ";");

        for(int i=0; i<parts.length; i++) {
            String[] splits;
            String part = parts[i];
            
            // A part splits at its first '=', so a value may itself hold '='.
            int eq = part.indexOf('=');
            splits = eq == -1 ? new String[] { part }
                    : new String[] { part.substring(0, eq), part.substring(eq + 1) };
            
            // For a part "id=a=b", eq is 2, so k becomes "id" and v becomes "a=b"; both are
            // trimmed before use.
            if(splits.length == 2) {
                String k, v;
                
                k = splits[0];
                v = splits[1];
                
                k = (k == null ? "" : k.trim());
                v = (v == null ? "" : v.trim());
                
                String klow = k.toLowerCase();

                // Path, Expires and Max-Age are recognised but dropped, and Domain is kept.
                // Because these attribute tests come before the i == 0 test, a first part such as
                // "domain=x" sets the domain and leaves the name unset.
                if("path".equals(klow)) {
                } else if("domain".equals(klow)) {
                    cookie.domain = v;
                } else if("expires".equals(klow) || "max-age".equals(klow)) {
                } else if(i == 0) {
                    // The first key=value pair is the cookie's name and value; later pairs are
                    // attributes.
                    cookie.name = k;
                    cookie.value = v;
                }
                
                continue;
            } else if(splits.length == 1 && i == 0) {
            } else {
                continue;
            }

            // A first part with no '=' sets only the name and leaves the value unchanged. Later
            // parts with no '=' are flags such as Secure or HttpOnly.
            cookie.name = splits[0].trim();
        }

        return cookie;
    }
    
    /**
     * 查找域名对应的Cookie索引
     * 
     * 在Cookie存储中查找指定域名的索引位置
     * 
     * @param host 域名
     * @return Cookie索引，如果未找到返回-1
     */
    int findCookieIndex(String host) {
        int length = cookieStore.size();
        
        // The match is exact and case-sensitive, so a domain cookie is found only under the
        // dot-prefixed form that storeCookies files it under.
        for(int i=0; i<length; i++) {
            Object[] hostEntry = (Object[])cookieStore.elementAt(i);
            
            if(host.equals(hostEntry[0])) return i;
        }

        return -1;
    }
    
    /**
     * 添加Cookies到存储中
     * 
     * 将Cookie列表添加到指定域名的Cookie存储中
     * 如果域名已存在，会合并Cookies并移除同名项
     * 如果已存储超过5个域名，会移除最早的域名条目
     * 
     * @param host 域名
     * @param newCookies 新的Cookie列表
     */
    public final void addCookies(String host, Vector newCookies) {
        int length = newCookies.size();
        
        // An empty list returns before any entry is made, so a response without cookies never adds
        // a host.
        if(length == 0) return;

        int index = findCookieIndex(host);

        if(index == -1) {
            // Trimming happens only when six or more hosts are already stored, and it drops the
            // oldest one. After the new entry is appended, the store holds at most six hosts.
            if(cookieStore.size() > 5) cookieStore.removeElementAt(0);
            
            // The caller's Vector is copied into a fresh one, so later additions to the stored
            // list do not change the vector that was passed in.
            Vector cookies = new Vector(newCookies.size());
            for(int i=0; i<newCookies.size(); i++) {
                cookies.addElement(newCookies.elementAt(i));
            }

            Object[] hostEntry = new Object[2];
            hostEntry[0] = host;
            hostEntry[1] = cookies;
            cookieStore.addElement(hostEntry);

            return;
        }

        Object[] hostEntry = (Object[])cookieStore.elementAt(index);
        Vector cookies = (Vector)hostEntry[1];

        for(int i=0; i<newCookies.size(); i++) {
            Cookie cookie = (Cookie)newCookies.elementAt(i);
            
            // Older cookies with the same name are removed before the new one is appended, so each
            // name appears once and the newest value sits last.
            removeDuplicateCookies(cookies, cookie);

            cookies.addElement(cookie);
        }
    
        cookieStore.setElementAt(hostEntry, index);
    }
    
    /**
     * 移除重复的Cookie
     * 
     * 从Cookie列表中移除与新Cookie名称相同的旧Cookie
     * 
     * @param cookies Cookie列表
     * @param newCookie 新的Cookie对象
     */
    private static void removeDuplicateCookies(Vector cookies, Cookie newCookie) {
        Enumeration e = cookies.elements();
        
        while(e.hasMoreElements()) {
            Cookie oldCookie = (Cookie)e.nextElement();
            
            String oldName = oldCookie.name;
            String newName = newCookie.name;
            
            // Names are compared exactly. An old cookie with a null name is never removed, and a
            // new cookie with a null name removes nothing.
            if(oldName != null && oldName.equals(newName)) {
                cookies.removeElement(oldCookie);
                // the removal shifts the rest, so the walk starts again
                e = cookies.elements();
            }
        }
    }

    /**
     * 获取指定域名的Cookie字符串
     * 
     * 获取指定域名对应的所有Cookies，拼接为Cookie头字符串
     * 如果域名不存在，会尝试从第一个点开始的上级域名（如".example.com"）查找
     * 
     * @param host 域名
     * @return Cookie头字符串，没有Cookie时返回空字符串
     */
    public final String getCookieHeader(String host) {
        int index = findCookieIndex(host);
        
        if(index == -1) {
            int dotPos = 0;

            if(host != null && (dotPos = host.indexOf('.')) != -1) {
                String[] components;
                
                components = ArrayUtil.split(host, ".");
                
                if(components.length >= 2) {
                    index = findCookieIndex(host.substring(dotPos, host.length()));
                }
            }
        }

        if(index == -1) {
            return "";
        }

        Object[] hostEntry = (Object[])cookieStore.elementAt(index);
        Vector cookies = (Vector)hostEntry[1];

        // An entry that exists but holds no cookies gives the same empty result as a missing host.
        if(cookies == null || cookies.size() == 0) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        int size = cookies.size();

        // Cookies are appended in stored order and nothing is added between them; any separator
        // must come from Cookie.toString.
        for(int i=0; i<size; i++) {
            Cookie c = (Cookie)cookies.elementAt(i);
            result.append(c.toString());
        }

        return result.toString();
    }

    /**
     * 从HTTP响应中提取并存储Cookies
     * 
     * 从HTTP连接的响应头中提取Set-Cookie头，解析并存储Cookies
     * 域名以.开头且不同于host的Cookies还会另存到该域名下
     * 
     * @param host 域名
     * @param resource 资源路径（未使用）
     * @param con HTTP连接
     */
    public final void storeCookies(String host, String resource, HttpConnection con) throws IOException {
        String parentDomain = null;
        String header = null;
        String headerLower;
        
        Vector hostCookies = new Vector();
        Vector parentCookies = new Vector();

        // Every header is checked, up to the first index the connection has no header for.
        for(int i=0; con.getHeaderField(i) != null; i++) {
            header = con.getHeaderFieldKey(i);
            if(header == null || header.length() == 0) continue;
            
            headerLower = header.toLowerCase();
            
            if(!"set-cookie".equals(headerLower)) continue;

            // Every parsed cookie goes into the host list, whatever its domain attribute says.
            Cookie cookie = CookieManager.parseSetCookie(con.getHeaderField(i));

            hostCookies.addElement(cookie);
            
            if(cookie.domain == null) continue;
            
            if(cookie.domain.startsWith(".") && !cookie.domain.equals(host)
                    && domainMatches(host, cookie.domain)) {
                // parentDomain keeps the last matching domain. If headers name different domains,
                // all of parentCookies are filed under the last one.
                parentDomain = cookie.domain;
                parentCookies.addElement(cookie);
            }
        }

        // The host list is stored first, and addCookies ignores it when it is empty.
        addCookies(host, hostCookies);
        
        if(parentCookies.size() == 0) return;
        
        addCookies(parentDomain, parentCookies);
    }

    /**
     * 判断Cookie的域名是否属于响应的主机
     * 
     * @param host 响应的主机名
     * @param domain 以.开头的Cookie域名
     * @return 主机名等于或位于该域名之下时返回true
     */
    private static boolean domainMatches(String host, String domain) {
        // A domain with no dot after its leading one, such as ".com", is refused, as is a null
        // host.
        if(host == null || domain.indexOf('.', 1) == -1) return false;

        String h = host.toLowerCase();
        String d = domain.toLowerCase();

        return h.endsWith(d) || h.equals(d.substring(1));
    }
}
