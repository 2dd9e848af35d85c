<?xml version="1.0" encoding="UTF-8"?>
<!-- City page: GuideContent.getXmlDocument(true) plus MainActivity's serialization listener -> HTML.
     Loaded with the guide's images/ folder as base URL; jsaccessor is the page's Java bridge. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no"/>

	<xsl:variable name="sel" select="/TravellerAudioGuideContent/SelectedNeighborhoodId"/>

	<xsl:template match="/TravellerAudioGuideContent">
		<xsl:variable name="nh" select="Neighborhoods/Neighborhood[NeighborhoodId = $sel]"/>
		<html>
			<head>
				<meta name="viewport" content="width=device-width, initial-scale=1"/>
				<style type="text/css">
					body { font-family: sans-serif; margin: 8px; color: #222; background: #fff; }
					h1 { font-size: 1.5em; margin: 8px 0 2px 0; }
					h2 { font-size: 1.15em; margin: 16px 0 6px 0; border-bottom: 1px solid #ccc; }
					.title { width: 100%; border-radius: 4px; }
					.sub { color: #666; margin: 0 0 8px 0; }
					.box { background: #eef2f7; padding: 6px; border-radius: 4px; margin: 8px 0; }
					select { font-size: 1em; }
					table { border-collapse: collapse; width: 100%; }
					td { padding: 3px; text-align: center; vertical-align: middle; }
					.rates td { text-align: left; }
					.flag { width: 24px; height: 16px; vertical-align: middle; }
					.small { color: #777; font-size: 0.8em; }
				</style>
			</head>
			<body>
				<xsl:choose>
					<xsl:when test="$nh/ImageFileName != ''">
						<img class="title" src="{$nh/ImageFileName}"/>
					</xsl:when>
					<xsl:when test="TitleImage != ''">
						<img class="title" src="{TitleImage}"/>
					</xsl:when>
				</xsl:choose>
				<h1><xsl:value-of select="Title"/></h1>
				<p class="sub"><xsl:value-of select="City/Name"/>, <xsl:value-of select="City/Country"/></p>

				<xsl:if test="NeighborhoodsActive = 'true' and Neighborhoods/Neighborhood">
					<div class="box">
						<xsl:text>Area: </xsl:text>
						<select onchange="jsaccessor.onNeighborhoodChange(this.value)">
							<option value="">Whole city</option>
							<xsl:for-each select="Neighborhoods/Neighborhood">
								<option value="{NeighborhoodId}">
									<xsl:if test="NeighborhoodId = $sel">
										<xsl:attribute name="selected">selected</xsl:attribute>
									</xsl:if>
									<xsl:value-of select="Name"/>
								</option>
							</xsl:for-each>
						</select>
					</div>
				</xsl:if>

				<xsl:choose>
					<xsl:when test="$nh">
						<h2><xsl:value-of select="$nh/Name"/></h2>
						<p><xsl:value-of select="$nh/Introduction"/></p>
						<p><xsl:value-of select="$nh/Description"/></p>
					</xsl:when>
					<xsl:otherwise>
						<p><xsl:value-of select="Introduction"/></p>
						<p><xsl:value-of select="Description"/></p>
					</xsl:otherwise>
				</xsl:choose>

				<xsl:variable name="pois" select="InterestPoints/InterestPoint[not($nh) or NeighborhoodId = $sel]"/>
				<xsl:if test="$pois">
					<h2>Landmarks</h2>
					<ul>
						<xsl:for-each select="$pois">
							<xsl:sort select="Name"/>
							<li><b><xsl:value-of select="Name"/></b> (<xsl:value-of select="Category"/>)</li>
						</xsl:for-each>
					</ul>
				</xsl:if>

				<xsl:if test="WeatherPredictions/WeatherPrediction">
					<h2>Weather</h2>
					<table>
						<tr>
							<xsl:for-each select="WeatherPredictions/WeatherPrediction">
								<td>
									<b><xsl:value-of select="date"/></b><br/>
									<img src="{weatherIconFileName}" width="48" height="48"/><br/>
									<xsl:value-of select="format-number(tempMax, '0')"/>&#176;C / <xsl:value-of select="format-number(tempMin, '0')"/>&#176;C<br/>
									<span class="small">wind <xsl:value-of select="format-number(windspeed, '0')"/> km/h <xsl:value-of select="winddir16Point"/></span>
								</td>
							</xsl:for-each>
						</tr>
					</table>
				</xsl:if>

				<xsl:if test="ExRates/ExchangeRate">
					<h2>Exchange rates</h2>
					<table class="rates">
						<xsl:for-each select="ExRates/ExchangeRate">
							<tr>
								<td>
									<img class="flag" src="{FromFlag}"/>
									<xsl:text> </xsl:text>
									<xsl:value-of select="RefRate"/>
									<xsl:text> </xsl:text>
									<xsl:value-of select="FromCC"/>
									<xsl:text> = </xsl:text>
									<b><xsl:value-of select="Rate"/></b>
									<xsl:text> </xsl:text>
									<xsl:value-of select="ToCC"/>
									<xsl:text> </xsl:text>
									<img class="flag" src="{ToFlag}"/>
								</td>
							</tr>
						</xsl:for-each>
					</table>
					<p class="small"><xsl:value-of select="ExRates/ExchangeRate[1]/Date"/><xsl:text> </xsl:text><xsl:value-of select="ExRates/ExchangeRate[1]/Time"/></p>
				</xsl:if>

				<xsl:if test="TripPlans/TripPlan">
					<h2>Suggested walks</h2>
					<xsl:for-each select="TripPlans/TripPlan">
						<p><b><xsl:value-of select="Title"/></b><br/><xsl:value-of select="Description"/></p>
					</xsl:for-each>
				</xsl:if>

				<p class="small">Guide by <xsl:value-of select="Author"/></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
