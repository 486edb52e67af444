/*
 * One peer company's figures: sales, net income, market cap and headcount as longs, and profit
 * margin as a double.
 */
package com.calvovik.dto.client;

public class CompanyPeerCompanyFactivaDTO
{
    public String commonName;

    public double NetProfitMargin;

    public String industryName;

    public long MarketCap;

    public long NetIncome;

    public String ticker;

    public long Sales;

    public long Employees;

    public String regionDescriptor;
}
