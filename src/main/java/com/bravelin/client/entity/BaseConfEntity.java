/*
 * Groups version, API period and city property entities as package-private fields.
 */
package com.bravelin.client.entity;

/**
 * 基础信息配置实体
 * 
 */
public class BaseConfEntity {

    VersionInfoEntity versionInfoEntity;

    ApiPeriodEntity apiPeriodEntity;

    CityPropData cityPropData;

    public static void writeToFile(String src){
    }
}
