package cn.torralor.exitpage.params;

/**
 * 请求参数的基类
 * 
 */
public abstract class BaseParams {
}
