/*
 * Carries the summary of one synced sport session as plain fields: times, duration, steps,
 * distance, calories, speed, pace, heart rate and cadence extremes, two string fields and a heart
 * rate count. Every setter stores its argument unchanged, so any range or unit rule belongs to
 * whoever fills the bean. The static viewType predicates are pure lookups on an integer display
 * type and read no instance state; callers pass getViewType() or any other value. Any value
 * outside the listed cases, such as 0, makes every predicate return false.
 */
package com.example.blesdk.bean.sync;

public class SportResultBean {

    /**
     * startTime and endTime are longs while exerciseTime is an int, so the duration is stored on
     * its own rather than worked out from the two times.
     */
    private long startTime;
    private long endTime;
    private int  exerciseTime;
    private int  height;
    private int  barometricPressure;
    private int  cadence;
    private int  workModel;
    /**
     * step, distance and calorie are longs, unlike the other counters, which are ints.
     */
    private long step;
    private long distance;
    private long calorie;
    private int  speed;
    private int  pace;
    private int  averageHr;
    private int  maxHr;
    private int  minHr;
    private int  maxCadence;
    private int  minCadence;
    private int  maxPace;
    private int  minPace;


    /**
     * Defaults to 0, which no predicate below lists, so a bean that was never given a type answers
     * false to all of them.
     */
    private int viewType;

    /**
     * Both are kept as strings, not lists, and their format is set by whoever fills the bean;
     * hrCount is stored separately and is the one field toString leaves out.
     */
    private String newSportHrs;
    private String pacePerKmList;
    private int hrCount;


    /** viewType 是否有步频 */
    public static boolean viewTypeHaveStepFreq(int viewType) {
        // True for 1, 5 and 8 to 13. Together with viewTypeNoStepFreq it splits types 1 to 13
        // except 4; types 4 and 14 answer false to both and true to viewTypeNoAll.
        switch (viewType) {
            case 1:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return true;
            default:
                break;
        }

        return false;
    }

    /** viewType 是否有配速 */
    public static boolean viewTypeHavePace(int viewType) {
        // True for 1 to 3, 5 to 8, 11 and 12. There is no matching "no pace" check, so for 9, 10
        // and 13 this false result is the only signal; for example 13 gives step frequency true,
        // pace false and viewTypeNoDistance true.
        switch (viewType) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
                return true;
            default:
                break;
        }

        return false;
    }

    /** viewType 是否无全部数据展示 */
    public static boolean viewTypeNoAll(int viewType) {
        // Only 4 and 14 return true, and both also return true from viewTypeNoStepNum and
        // viewTypeNoDistance while returning false from the step frequency and pace checks.
        switch (viewType) {
            case 4:
            case 14:
                return true;
            default:
                break;
        }

        return false;
    }

    /** viewType 是否无步频展示 */
    public static boolean viewTypeNoStepFreq(int viewType) {
        // Each value here (2, 3, 6, 7) is also a pace type, and 3, 6 and 7 also hide steps, so
        // type 2 shows steps and pace but no step frequency.
        switch (viewType) {
            case 2:
            case 3:
            case 6:
            case 7:
                return true;
            default:
                break;
        }

        return false;
    }

    /** viewType 是否无步数展示 */
    public static boolean viewTypeNoStepNum(int viewType) {
        // Type 5 is absent, so it shows steps; type 3 hides steps and step frequency yet keeps
        // pace and distance.
        switch (viewType) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 14:
                return true;
            default:
                break;
        }

        return false;
    }

    /** viewType 是否无距离展示 */
    public static boolean viewTypeNoDistance(int viewType) {
        // Type 13 is the only value here outside viewTypeNoAll; it keeps steps and step frequency
        // but has neither pace nor distance.
        switch (viewType) {
            case 4:
            case 13:
            case 14:
                return true;
            default:
                break;
        }

        return false;
    }

    public int getAverageHr() {
        return averageHr;
    }

    public int getBarometricPressure() {
        return barometricPressure;
    }

    public int getCadence() {
        return cadence;
    }

    public long getCalorie() {
        return calorie;
    }

    public long getDistance() {
        return distance;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getExerciseTime() {
        return exerciseTime;
    }

    public int getHeight() {
        return height;
    }

    public int getHrCount() {
        return hrCount;
    }

    public int getMaxCadence() {
        return maxCadence;
    }

    public int getMaxHr() {
        return maxHr;
    }

    public int getMaxPace() {
        return maxPace;
    }

    public int getMinCadence() {
        return minCadence;
    }

    public int getMinHr() {
        return minHr;
    }

    public int getMinPace() {
        return minPace;
    }

    public String getNewSportHrs() {
        return newSportHrs;
    }

    public int getPace() {
        return pace;
    }

    public String getPacePerKmList() {
        return pacePerKmList;
    }

    public int getSpeed() {
        return speed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStep() {
        return step;
    }

    public int getViewType() {
        return viewType;
    }

    public int getWorkModel() {
        return workModel;
    }

    public void setAverageHr(int averageHr) {
        this.averageHr = averageHr;
    }

    public void setBarometricPressure(int barometricPressure) {
        this.barometricPressure = barometricPressure;
    }

    public void setCadence(int cadence) {
        this.cadence = cadence;
    }

    public void setCalorie(long calorie) {
        this.calorie = calorie;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setExerciseTime(int exerciseTime) {
        this.exerciseTime = exerciseTime;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHrCount(int hrCount) {
        this.hrCount = hrCount;
    }

    public void setMaxCadence(int maxCadence) {
        this.maxCadence = maxCadence;
    }

    public void setMaxHr(int maxHr) {
        this.maxHr = maxHr;
    }

    public void setMaxPace(int maxPace) {
        this.maxPace = maxPace;
    }

    public void setMinCadence(int minCadence) {
        this.minCadence = minCadence;
    }

    public void setMinHr(int minHr) {
        this.minHr = minHr;
    }

    public void setMinPace(int minPace) {
        this.minPace = minPace;
    }

    public void setNewSportHrs(String newSportHrs) {
        this.newSportHrs = newSportHrs;
    }

    public void setPace(int pace) {
        this.pace = pace;
    }

    public void setPacePerKmList(String pacePerKmList) {
        this.pacePerKmList = pacePerKmList;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setWorkModel(int workModel) {
        this.workModel = workModel;
    }

    @Override
    public String toString() {
        // Prints every field but hrCount; the two strings are wrapped in single quotes and show as
        // 'null' when unset.
        return "SportResultBean{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", exerciseTime=" + exerciseTime +
                ", height=" + height +
                ", barometricPressure=" + barometricPressure +
                ", cadence=" + cadence +
                ", workModel=" + workModel +
                ", step=" + step +
                ", distance=" + distance +
                ", calorie=" + calorie +
                ", speed=" + speed +
                ", pace=" + pace +
                ", averageHr=" + averageHr +
                ", maxHr=" + maxHr +
                ", minHr=" + minHr +
                ", maxCadence=" + maxCadence +
                ", minCadence=" + minCadence +
                ", maxPace=" + maxPace +
                ", minPace=" + minPace +
                ", viewType=" + viewType +
                ", newSportHrs='" + newSportHrs + '\'' +
                ", pacePerKmList='" + pacePerKmList + '\'' +
                '}';
    }
}
