/*
 * Holds a single button title, used as an entry in a notification's button list.
 */
package com.calvovik.dto.client.ChromeExtension;

public class ChromeActionDTO
{
	private String title;
}
